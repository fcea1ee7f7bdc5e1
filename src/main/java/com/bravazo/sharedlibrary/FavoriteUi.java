package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * The star on a favourite thumbnail and the state of the favourites filter button.
 */
public class FavoriteUi {

    /**
     * A small star for the top end corner of a thumbnail frame. It has id favoriteLocal, by which
     * the list finds it again in a reused row.
     */
    public static ImageView createThumbnailIndicator(Activity activity) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
        int margin = size / 4;
        ImageView indicator = new ImageView(activity);
        indicator.setId(R.id.favoriteLocal);
        indicator.setImageResource(android.R.drawable.btn_star_big_on);
        indicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.TOP | Gravity.END;
        params.setMargins(margin, margin, margin, margin);
        indicator.setLayoutParams(params);
        indicator.setVisibility(View.GONE);
        return indicator;
    }

    /**
     * Remembers whether the row's item is a favourite. The star stays hidden until the thumbnail
     * is shown (revealThumbnailIndicator), so it never floats over an empty cell.
     */
    public static void bindThumbnailIndicator(ImageView indicator, boolean favorite) {
        if (indicator == null)
            return;
        indicator.setTag(R.id.favoriteLocal, favorite);
        indicator.setVisibility(favorite ? View.INVISIBLE : View.GONE);
    }

    public static void revealThumbnailIndicator(ImageView indicator) {
        if (indicator == null)
            return;
        if (Boolean.TRUE.equals(indicator.getTag(R.id.favoriteLocal)))
            indicator.setVisibility(View.VISIBLE);
    }

    /**
     * A filled star while the filter shows only favourites, an empty one otherwise.
     */
    public static void renderFilterButton(ImageButton button, boolean active) {
        if (button == null)
            return;
        button.setImageResource(active ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        button.setSelected(active);
        button.setActivated(active);
    }
}
