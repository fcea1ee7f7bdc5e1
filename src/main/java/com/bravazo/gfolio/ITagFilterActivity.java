package com.bravazo.gfolio;

/**
 * A screen whose items can be filtered by tags; an empty filter clears it.
 */
public interface ITagFilterActivity {
	void setTagFilter(String tagFilter);
}
