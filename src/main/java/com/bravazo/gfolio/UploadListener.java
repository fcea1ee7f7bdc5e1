package com.bravazo.gfolio;

import com.bravazo.gfolio.data.UploadData;

/**
 * Told when the state of one upload changes.
 */
public interface UploadListener {
	void changed(UploadData data);
}
