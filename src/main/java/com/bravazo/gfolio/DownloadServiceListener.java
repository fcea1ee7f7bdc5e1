package com.bravazo.gfolio;

/**
 * Told when the offline downloads change.
 */
public interface DownloadServiceListener {
	void downloadsChanged();
}
