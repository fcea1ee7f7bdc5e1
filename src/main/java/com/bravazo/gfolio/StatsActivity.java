/*
 * Shows one SmugStatistics object as text in the stats layout. The object comes from the "stats"
 * extra of the launching intent. The screen lists the current month and year, the byte and hit
 * totals, and one count per image size.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.bravazo.gfolio.data.SmugStatistics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatsActivity extends Activity {

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stats);
        // The extra must hold a SmugStatistics; it is read once here and used only within
        // onCreate.
        SmugStatistics stats = (SmugStatistics) getIntent().getSerializableExtra("stats");
        // findViewById only finds these ids because setContentView above has already inflated the
        // stats layout.
        TextView date = (TextView)findViewById(R.id.date);
        TextView bytes = (TextView)findViewById(R.id.bytes);
        TextView hits = (TextView)findViewById(R.id.hits);
        TextView small = (TextView)findViewById(R.id.small);
        TextView medium = (TextView)findViewById(R.id.medium);
        TextView large = (TextView)findViewById(R.id.large);
        TextView xlarge = (TextView)findViewById(R.id.xlarge);
        TextView x2large = (TextView)findViewById(R.id.x2large);
        TextView x3large = (TextView)findViewById(R.id.x3large);
        TextView original = (TextView)findViewById(R.id.original);
        // The date shown is the device's current month and year as two-digit month, dash,
        // four-digit year, not a value taken from the statistics.
        Date now = new Date();
        SimpleDateFormat monthFMT = new SimpleDateFormat("MM-yyyy");
        date.setText(monthFMT.format(now));
        // Each count becomes text by concatenation with an empty string; a field never set shows
        // as -1, its default in SmugStatistics.
        bytes.setText(""+stats.m_bytes);
        hits.setText(""+stats.m_hits);
        small.setText(""+stats.m_small);
        medium.setText(""+stats.m_medium);
        large.setText(""+stats.m_large);
        xlarge.setText(""+stats.m_XLarge);
        x2large.setText(""+stats.m_X2Large);
        x3large.setText(""+stats.m_X3Large);
        original.setText(""+stats.m_original);
    }
}
