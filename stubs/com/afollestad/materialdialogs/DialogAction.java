/*
 * Stands in for com.afollestad.materialdialogs.DialogAction of the material-dialogs library
 * (0.9.x API), which no registry serves in a form that runs on this build. Called members only.
 */
package com.afollestad.materialdialogs;

/**
 * The three action buttons of a MaterialDialog.
 */
public enum DialogAction
{
	POSITIVE,
	NEUTRAL,
	NEGATIVE
}
