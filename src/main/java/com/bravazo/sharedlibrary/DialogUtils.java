/*
 * Shows a rename dialog: a single-line text field, prefilled with the old name and fully selected,
 * sits inside a FrameLayout with side margins in an AlertDialog. OK passes the trimmed name to
 * onOk only when it is non-empty and changed; Cancel does nothing.
 */
package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.FrameLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class DialogUtils {

    /**
     * Asks for a new name, starting from initial. onOk gets the trimmed name when the user
     * confirms one that is not empty and differs from initial.
     */
    public static void renameDialog(Activity activity, final String initial, final Function1<String, Unit> onOk) {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        if (initial != null) {
            input.setText(initial);
            // Selecting all of the text lets the first keystroke replace the old name.
            input.setSelection(0, initial.length());
        }
        // 20 dp turned into pixels for this screen, e.g. 40 px at density 2.0, giving 40 px at the
        // sides and 20 px on top.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
        FrameLayout frame = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin / 2, margin, 0);
        frame.addView(input, params);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.rename_title)
                .setView(frame)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        // With a null initial, equals is always false, so any non-empty name is
                        // passed on; "  Trip " against "Trip" trims to an equal name and calls
                        // nothing.
                        if (!name.isEmpty() && !name.equals(initial))
                            onOk.invoke(name);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
