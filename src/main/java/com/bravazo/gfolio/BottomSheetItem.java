package com.bravazo.gfolio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * One row of a bottom sheet: an icon, a text and, for rows that toggle something, a switch at the
 * end. In layouts the text comes from android:text and the icon from android:src.
 */
public class BottomSheetItem extends LinearLayout {
	// Sorted by id, as obtainStyledAttributes needs: src (0x01010119) before text (0x0101014f).
	private static final int[] ATTRS = { android.R.attr.src, android.R.attr.text };

	private ImageView m_icon;
	private TextView m_text;
	private Switch m_switch;

	public BottomSheetItem(Context context) {
		this(context, null);
		// Rows made in code get what the layouts give through their style.
		setMinimumHeight(SDKHelper.scaleToDPI(context, 48));
		int padding = SDKHelper.scaleToDPI(context, 16);
		setPadding(padding, 0, padding, 0);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
		setFocusable(true);
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true))
			setBackgroundResource(value.resourceId);
	}

	public BottomSheetItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);

		int icon = SDKHelper.scaleToDPI(context, 24);
		m_icon = new ImageView(context);
		addView(m_icon, new LayoutParams(icon, icon));

		m_text = new TextView(context);
		m_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		textParams.leftMargin = SDKHelper.scaleToDPI(context, 16);
		addView(m_text, textParams);

		m_switch = new Switch(context);
		m_switch.setVisibility(View.GONE);
		addView(m_switch, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
			m_icon.setImageDrawable(a.getDrawable(0));
			m_text.setText(a.getText(1));
			a.recycle();
		}
	}

	public void setText(CharSequence text) {
		m_text.setText(text);
	}

	/**
	 * 0 clears the icon; its room stays, so the texts of all rows stay aligned.
	 */
	public void setImageResource(int resId) {
		m_icon.setImageResource(resId);
	}

	/**
	 * Shows the switch in the given state. The state is set before the listener, so only the
	 * user's toggles reach it.
	 */
	public void setSwitchListener(CompoundButton.OnCheckedChangeListener listener, boolean checked) {
		m_switch.setOnCheckedChangeListener(null);
		m_switch.setChecked(checked);
		m_switch.setOnCheckedChangeListener(listener);
		m_switch.setVisibility(View.VISIBLE);
	}
}
