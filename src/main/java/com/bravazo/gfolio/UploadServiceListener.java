package com.bravazo.gfolio;

/**
 * Told when the list of uploads changes.
 */
public interface UploadServiceListener {
	void uploadsChanged();
}
