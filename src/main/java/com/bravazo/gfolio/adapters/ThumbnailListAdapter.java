package com.bravazo.gfolio.adapters;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;

import java.util.List;

/**
 * Square thumbnail cells of the album grid. The cell side is the size the activity computed for
 * its columns; images fill the cell, cropped to the square.
 */
public class ThumbnailListAdapter extends SharedImageAdapter {
	private int m_size;

	public ThumbnailListAdapter(ThumbnailActivity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, int size) {
		super(activity, bravazo, album, images, SnapImage.TYPE_THUMBNAIL);
		m_size = size;
	}

	public int getSize() {
		return m_size;
	}

	@Override
	public LayoutParams getLayoutParams() {
		return new AbsListView.LayoutParams(m_size, m_size);
	}

	/**
	 * A 48dp play badge centred on the cell, as in the list layout.
	 */
	@Override
	public View addVideoControl(SnapImage image) {
		int size = SDKHelper.scaleToDPI(m_parent, 48);
		ImageView videoPlay = new ImageView(m_parent);
		videoPlay.setAdjustViewBounds(true);
		videoPlay.setMaxHeight(size);
		videoPlay.setMaxWidth(size);
		videoPlay.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
		videoPlay.setImageResource(R.drawable.ic_play_circle);
		return videoPlay;
	}

	@Override
	public void buildImageView(View view) {
		((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	@Override
	public boolean isFavorite(String id) {
		return ((ThumbnailActivity) m_parent).isFavorite(id);
	}
}
