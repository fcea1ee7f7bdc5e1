/*
 * Stands in for com.afollestad.materialdialogs.MaterialDialog of the material-dialogs library
 * (0.9.x API as the app calls it), which needs the old support library and so does not run on this
 * build. Built on the framework's android.app.Dialog: a title, a content text or a custom layout,
 * and up to three action buttons whose callbacks fire on click. Called members only.
 */
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MaterialDialog extends Dialog implements View.OnClickListener
{
	/**
	 * Called when one action button is clicked.
	 */
	public interface SingleButtonCallback
	{
		void onClick(MaterialDialog dialog, DialogAction which);
	}

	/**
	 * The older callback style: one object with a method per button. Each method does nothing
	 * unless overridden.
	 */
	public static abstract class ButtonCallback
	{
		public void onPositive(MaterialDialog dialog)
		{
		}

		public void onNeutral(MaterialDialog dialog)
		{
		}
	}

	public static class Builder
	{
		protected final Context context;
		protected CharSequence title;
		protected CharSequence content;
		protected CharSequence positiveText;
		protected CharSequence negativeText;
		protected CharSequence neutralText;
		protected boolean positiveFocus;
		protected boolean negativeFocus;
		protected SingleButtonCallback onPositiveCallback;
		protected SingleButtonCallback onNegativeCallback;
		protected ButtonCallback callback;
		protected boolean cancelable = true;
		protected boolean autoDismiss = true;
		protected DialogInterface.OnDismissListener dismissListener;
		protected int customViewRes = 0;
		protected boolean wrapInScrollView;

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder title(int titleRes)
		{
			this.title = context.getText(titleRes);
			return this;
		}

		public Builder content(int contentRes)
		{
			return content(context.getText(contentRes));
		}

		public Builder content(CharSequence content)
		{
			this.content = content;
			return this;
		}

		public Builder positiveText(int positiveRes)
		{
			this.positiveText = context.getText(positiveRes);
			return this;
		}

		public Builder negativeText(int negativeRes)
		{
			this.negativeText = context.getText(negativeRes);
			return this;
		}

		public Builder neutralText(int neutralRes)
		{
			this.neutralText = context.getText(neutralRes);
			return this;
		}

		public Builder positiveFocus(boolean isFocusedDefault)
		{
			this.positiveFocus = isFocusedDefault;
			return this;
		}

		public Builder negativeFocus(boolean isFocusedDefault)
		{
			this.negativeFocus = isFocusedDefault;
			return this;
		}

		public Builder onPositive(SingleButtonCallback callback)
		{
			this.onPositiveCallback = callback;
			return this;
		}

		public Builder onNegative(SingleButtonCallback callback)
		{
			this.onNegativeCallback = callback;
			return this;
		}

		public Builder callback(ButtonCallback callback)
		{
			this.callback = callback;
			return this;
		}

		public Builder cancelable(boolean cancelable)
		{
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * When true (the default), clicking any action button dismisses the dialog after the
		 * callbacks have run.
		 */
		public Builder autoDismiss(boolean dismiss)
		{
			this.autoDismiss = dismiss;
			return this;
		}

		public Builder dismissListener(DialogInterface.OnDismissListener listener)
		{
			this.dismissListener = listener;
			return this;
		}

		public Builder customView(int layoutRes, boolean wrapInScrollView)
		{
			this.customViewRes = layoutRes;
			this.wrapInScrollView = wrapInScrollView;
			return this;
		}

		public MaterialDialog build()
		{
			return new MaterialDialog(this);
		}
	}

	private final Builder mBuilder;
	private final TextView mTitle;
	private final TextView mContent;
	private final View mCustomView;
	private final Button mPositive;
	private final Button mNegative;
	private final Button mNeutral;

	protected MaterialDialog(Builder builder)
	{
		super(builder.context);
		mBuilder = builder;
		Context context = builder.context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(builder.cancelable);
		if (builder.dismissListener != null)
			setOnDismissListener(builder.dismissListener);

		// The views are built in code with fixed dp paddings and text sizes, where the library
		// inflates its own themed layouts.
		int pad = dp(context, 24);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(0, pad, 0, dp(context, 8));

		mTitle = new TextView(context);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		mTitle.setPadding(pad, 0, pad, dp(context, 16));
		mTitle.setText(builder.title);
		mTitle.setVisibility(builder.title != null ? View.VISIBLE : View.GONE);
		root.addView(mTitle);

		mContent = new TextView(context);
		mContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mContent.setPadding(pad, 0, pad, dp(context, 16));
		mContent.setText(builder.content);
		mContent.setVisibility(builder.content != null ? View.VISIBLE : View.GONE);
		root.addView(mContent);

		if (builder.customViewRes != 0)
		{
			mCustomView = LayoutInflater.from(context).inflate(builder.customViewRes, root, false);
			if (builder.wrapInScrollView)
			{
				ScrollView scroll = new ScrollView(context);
				scroll.addView(mCustomView);
				root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
			}
			else
				root.addView(mCustomView);
		}
		else
			mCustomView = null;

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		buttons.setPadding(dp(context, 8), 0, dp(context, 8), 0);
		// Neutral sits at the start; negative and positive at the end, positive last.
		mNeutral = addButton(buttons, builder.neutralText, DialogAction.NEUTRAL);
		View space = new View(context);
		buttons.addView(space, new LinearLayout.LayoutParams(0, 0, 1f));
		mNegative = addButton(buttons, builder.negativeText, DialogAction.NEGATIVE);
		mPositive = addButton(buttons, builder.positiveText, DialogAction.POSITIVE);
		if (mNeutral != null || mNegative != null || mPositive != null)
			root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}

	private Button addButton(LinearLayout bar, CharSequence text, DialogAction which)
	{
		if (text == null)
			return null;
		Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
		button.setText(text);
		button.setTag(which);
		button.setOnClickListener(this);
		bar.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return button;
	}

	private static int dp(Context context, int value)
	{
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Button focused = mBuilder.positiveFocus ? mPositive : mBuilder.negativeFocus ? mNegative : null;
		if (focused != null)
			focused.requestFocus();
	}

	@Override
	public void onClick(View v)
	{
		DialogAction which = (DialogAction) v.getTag();
		ButtonCallback callback = mBuilder.callback;
		if (callback != null)
		{
			// Here the ButtonCallback hears only positive and neutral clicks: the library's
			// ButtonCallback also has onNegative, which this stub lacks.
			if (which == DialogAction.POSITIVE)
				callback.onPositive(this);
			else if (which == DialogAction.NEUTRAL)
				callback.onNeutral(this);
		}
		// Neutral has no SingleButtonCallback in this stub, since its Builder has no onNeutral,
		// unlike the library, which offers one.
		SingleButtonCallback single = which == DialogAction.POSITIVE ? mBuilder.onPositiveCallback
			: which == DialogAction.NEGATIVE ? mBuilder.onNegativeCallback : null;
		if (single != null)
			single.onClick(this, which);
		if (mBuilder.autoDismiss)
			dismiss();
	}

	public TextView getTitleView()
	{
		return mTitle;
	}

	/**
	 * Replaces the content text, e.g. the progress message of a running task.
	 */
	public void setContent(CharSequence content)
	{
		mContent.setText(content);
		mContent.setVisibility(content != null ? View.VISIBLE : View.GONE);
	}

	public TextView getContentView()
	{
		return mContent;
	}

	public View getCustomView()
	{
		return mCustomView;
	}
}
