/*
 * Keeps a reference to the upload data passed at construction.
 */
package com.bravazo.gfolio.http;

import com.bravazo.gfolio.data.UploadData;

public class ProgressMultipartEntity {
	UploadData data;
	
	public ProgressMultipartEntity(UploadData data) {
		this.data = data;
	}
}
