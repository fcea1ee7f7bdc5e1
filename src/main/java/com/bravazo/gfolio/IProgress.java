package com.bravazo.gfolio;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * A screen that shows a progress dialog while a task runs; tasks call stopProgress when done.
 */
public interface IProgress {
	void stopProgress();
	void setProgress(MaterialDialog dialog);
}
