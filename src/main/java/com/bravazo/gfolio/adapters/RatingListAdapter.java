/*
 * Supplies a fixed list of five rows for choosing a rating filter, each inflated from the
 * ratingbar layout. Row 0 hides the stars and shows the clear-filter text. Rows 1 to 4 show a
 * read-only four-star bar. Item and id are both just the position.
 */
package com.bravazo.gfolio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravazo.gfolio.R;

public class RatingListAdapter extends BaseAdapter {

    private Context m_parent;

    public RatingListAdapter(Context context) {
        m_parent = context;
    }

    @Override
    public int getCount() {
        return(5);
    }

    @Override
    public Object getItem(int i) {
        return(i);
    }

    @Override
    public long getItemId(int i) {
        return(i);
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (position > 0) {
            // A fresh view is inflated on every call; the recycled view argument is never reused.
            LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.ratingbar, null);

            RatingBar ratingBar = (RatingBar)v.findViewById(R.id.ratingbar);
            View textView = v.findViewById(R.id.text);
            textView.setVisibility(View.GONE);
            ratingBar.setNumStars(4);
            ratingBar.setIsIndicator(true);
            // Row 1 shows 4 stars and row 4 shows 1, so position p stands for a rating of 5 - p.
            ratingBar.setRating(5-position);
            v.setId(position);

            return(v);
        } else {
            LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.ratingbar, null);

            RatingBar ratingBar = (RatingBar)v.findViewById(R.id.ratingbar);
            ratingBar.setVisibility(View.GONE);
            TextView textView = (TextView)v.findViewById(R.id.text);
            textView.setText(R.string.menu_clearfilter);
            return(v);
        }
    }
}
