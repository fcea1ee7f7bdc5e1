/*
 * Stand-in for the purchase screen of the billing services (Google Play Billing, Amazon IAP, web
 * purchases) and for the licence server's data upload, which can't be reached here. The screen
 * shows the licence state and the offers; buying goes nowhere, so the app stays unpaid.
 */
package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The purchase screen, with a way to the app's purchase questions (FAQ_CLASS_NAME). Extras:
 * "business" (offer the business licence) and "reminder" (a trial reminder text to show).
 */
public class IAPActivity extends Activity {

    public static final String BUSINESS = "business";
    private static final String REMINDER = "reminder";

    /**
     * Would send the licence and support code data to the licence server, which refuses, so
     * "reported_support_code" stays unset. Runs on a worker thread.
     */
    public static void sendLicenseData(Context context) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean business = getIntent().getBooleanExtra(BUSINESS, false);
        String reminder = getIntent().getStringExtra(REMINDER);

        int pad = dp(24);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = text(R.string.paywall_title, 24);
        layout.addView(title);
        TextView state = text(0, 16);
        state.setText(getResources().getString(R.string.paywall_state, IAP.getCurrentLicense(this)));
        layout.addView(state);
        if (reminder != null) {
            TextView reminderText = text(0, 16);
            reminderText.setText(reminder);
            layout.addView(reminderText);
        }
        if (business) {
            layout.addView(button(R.string.paywall_buy_business));
        } else {
            layout.addView(button(R.string.paywall_subscribe));
            layout.addView(button(R.string.paywall_buy_lifetime));
        }
        Button faq = new Button(this);
        faq.setText(R.string.faq_title);
        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClassName(IAPActivity.this, SharedConstants.FAQ_CLASS_NAME));
            }
        });
        layout.addView(faq);
        Button later = new Button(this);
        later.setText(R.string.paywall_not_now);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(later);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private TextView text(int id, int sp) {
        TextView view = new TextView(this);
        if (id != 0)
            view.setText(id);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 0, 0, dp(16));
        return view;
    }

    /**
     * An offer. The store can't be reached, so buying says so and nothing is bought.
     */
    private Button button(int id) {
        Button button = new Button(this);
        button.setText(id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(IAPActivity.this, R.string.paywall_store_unavailable, Toast.LENGTH_LONG).show();
            }
        });
        return button;
    }
}
