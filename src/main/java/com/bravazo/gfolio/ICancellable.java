package com.bravazo.gfolio;

/**
 * A long job (offline copies, auto upload) that a user action or power loss can stop.
 */
public interface ICancellable {
	boolean isCancelled();
	void resetCancel();
}
