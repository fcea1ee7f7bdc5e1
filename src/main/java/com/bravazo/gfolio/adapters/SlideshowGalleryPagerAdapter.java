package com.bravazo.gfolio.adapters;

import android.preference.PreferenceManager;

import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pager of a slideshow over several albums. Each album brings as many pages as its "sphotos"
 * count (set by the slideshow walk). A page starts as a placeholder image with id "0", its pager
 * position in "tindex" and its index among the album's non-folder items in "aindex"; the loader
 * that first resolves it puts the real image in its place with setImage.
 *
 * Pages are in album order, or shuffled when the pref "slideshowRandom" is on. A refresh can keep
 * the previous order by passing it as positions: entry n is the album-order index of the page
 * shown at position n. It is used only when it covers exactly the new pages.
 */
public class SlideshowGalleryPagerAdapter extends GalleryPagerAdapter {
	private SnapAlbum[] mAlbums;
	/**
	 * Album index (into mAlbums) of each pager position.
	 */
	private int[] mAlbumForPosition;

	public SlideshowGalleryPagerAdapter(GalleryActivity parent, SnapAlbum[] albums, List<Integer> positions) {
		super(parent, new ArrayList<SnapImage>());
		mAlbums = albums;
		int[][] order = buildOrder(parent, albums, positions);
		mAlbumForPosition = new int[order.length];
		// The list adapter shows this very list, so the placeholders are added to it.
		List<SnapImage> images = getListAdapter().getImages();
		for (int position = 0; position < order.length; position++) {
			mAlbumForPosition[position] = order[position][0];
			SnapImage placeholder = new SnapImage();
			placeholder.put("id", "0");
			placeholder.put(SnapImage.PROP_SLIDESHOWPOSITION, position);
			placeholder.put(SnapImage.PROP_ALBUMINDEX, order[position][1]);
			images.add(placeholder);
		}
	}

	/**
	 * One {album index, index in album} pair per page, in display order.
	 */
	private static int[][] buildOrder(GalleryActivity parent, SnapAlbum[] albums, List<Integer> positions) {
		List<int[]> pages = new ArrayList<int[]>();
		for (int a = 0; a < albums.length; a++) {
			Object count = albums[a].get("sphotos");
			int photos = count instanceof Integer ? (Integer) count : 0;
			for (int i = 0; i < photos; i++)
				pages.add(new int[] { a, i });
		}
		List<int[]> ordered = pages;
		if (positions != null && positions.size() == pages.size()) {
			ordered = new ArrayList<int[]>();
			for (int index : positions)
				ordered.add(pages.get(index));
		}
		else if (PreferenceManager.getDefaultSharedPreferences(parent).getBoolean("slideshowRandom", false))
			Collections.shuffle(ordered);
		return ordered.toArray(new int[ordered.size()][]);
	}

	public SnapAlbum getAlbumForPosition(int position) {
		return mAlbums[mAlbumForPosition[position]];
	}

	/**
	 * Puts the resolved image in place of the placeholder at this position. Called from loader
	 * threads.
	 */
	public synchronized void setImage(int position, SnapImage image) {
		getListAdapter().getImages().set(position, image);
	}
}
