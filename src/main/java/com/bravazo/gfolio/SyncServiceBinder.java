package com.bravazo.gfolio;

import com.bravazo.gfolio.data.UploadData;

import java.util.List;

/**
 * What a bound screen may ask of SyncService: the uploads and their listeners, cancelling, and
 * the offline state.
 */
public interface SyncServiceBinder {
	List<UploadData> getUploadData();
	void setListener(UploadData uploadData, UploadListener uploadListener);
	void cancel(UploadData uploadData);
	void setUploadServiceListener(UploadServiceListener uploadServiceListener);
	void cancel();
	void clear();
	void setDownloadServiceListener(DownloadServiceListener downloadServiceListener);
	void removeDownloadServiceListener();
	boolean isRunning();
	String getLastStatus();
}
