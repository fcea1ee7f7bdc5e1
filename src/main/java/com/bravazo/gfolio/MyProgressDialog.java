/*
 * Creates and immediately shows a styled progress dialog with the given message.
 */
package com.bravazo.gfolio;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class MyProgressDialog
{
	public static MaterialDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancellable)
	{
		// The title always comes from R.string.app_name, and the dialog cannot be cancelled by the
		// user.
		MaterialDialog progressDialog = new MaterialDialog.Builder(context).title(R.string.app_name).content(message).cancelable(false).build();

		progressDialog.getTitleView().setTextAppearance(R.style.TitleTextAppearance);
		progressDialog.getTitleView().setFocusable(false);
		progressDialog.getContentView().setAlpha(0.6f);
		progressDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		progressDialog.show();

		return progressDialog;
	}
}
