package com.afollestad.materialdialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Clicking a button runs that button's callback with its action, then dismisses the dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MaterialDialogTest
{
	@Test
	public void positiveClickRunsItsCallbackAndDismisses()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final DialogAction[] clicked = new DialogAction[1];
		MaterialDialog dialog = new MaterialDialog.Builder(activity).title("Title").content("Sure?")
			.positiveText(android.R.string.ok).onPositive((d, which) -> clicked[0] = which)
			.negativeText(android.R.string.cancel).onNegative((d, which) -> fail("negative"))
			.build();
		dialog.show();

		findButton(dialog.getWindow().getDecorView(), activity.getString(android.R.string.ok)).performClick();

		assertEquals(DialogAction.POSITIVE, clicked[0]);
		assertFalse(dialog.isShowing());
	}

	private static Button findButton(View view, String text)
	{
		if (view instanceof Button && text.contentEquals(((Button) view).getText()))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
