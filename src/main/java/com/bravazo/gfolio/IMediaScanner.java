package com.bravazo.gfolio;

/**
 * A screen that hands a saved file to the media scanner so the gallery sees it.
 */
public interface IMediaScanner {
	void scan(String filename);
}
