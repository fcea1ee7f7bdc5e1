/*
 * Adapts GalleryListAdapter to a ViewPager: each page is built by the list adapter's getView,
 * added to the container and registered with the activity's gallery under its position. On destroy
 * the page is unregistered and removed, and the pager tracks the current primary page.
 */
package com.bravazo.gfolio.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.ViewHolder;
import com.bravazo.gfolio.data.SnapImage;

import java.util.List;

public class GalleryPagerAdapter extends PagerAdapter {

	GalleryActivity mParent = null;
	GalleryListAdapter mListAdapter = null;
	View mCurrentView = null;

	public GalleryPagerAdapter(GalleryActivity parent, List<SnapImage> list) {
		mParent = parent;
		mListAdapter = new GalleryListAdapter(mParent, list);
	}

	public void setParent(GalleryActivity parent) {
		mParent = parent; 
		mListAdapter.setParent(mParent);
	}
	
	@Override
	public int getCount() {
		return(mListAdapter.getCount());
	}


	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mListAdapter.getView(position, null, container);
    	container.addView(view);
    	
    	// Lets the gallery find the live page view for a position.
    	mParent.getGallery().setViewForPosition(view, position);
		return(view);
	}
	/**
	 * A page's tag may be a view whose own tag is a ViewHolder; its blur token is cleared before
	 * the page is unregistered and detached.
	 */
	@Override
	 public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View)object;
		Object tag = view.getTag();
		if (tag instanceof View) {
			View tagView = (View)tag;
			if (tagView.getTag() instanceof ViewHolder) {
				// clear any pending blur request token of the destroyed page
				((ViewHolder)tagView.getTag()).mBlurRequestToken = null;
			}
		}
        mParent.getGallery().setViewForPosition(null, position);
		container.removeView(view);
		view.setTag(null);
	}
	
	public GalleryListAdapter getListAdapter() {
		return(mListAdapter);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		mCurrentView = (View)object;
	}
	
	public View getCurrentView() {
		return(mCurrentView);
	}
	
	/**
	 * Pages are the views themselves, so identity comparison suffices.
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return(view == object);
	}

}
