package com.bravazo.gfolio;

/**
 * A screen that reloads its list after a task changed it.
 */
public interface IRefresh {
	void refresh();
}
