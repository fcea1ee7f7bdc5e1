package com.bravazo.sharedlibrary;

/**
 * The folder slideshow music is taken from, in one music source.
 */
public class MusicLocation {
    private final String mSource;
    private final String mId;
    private final String mTitle;

    public MusicLocation(String source, String id, String title) {
        mSource = source;
        mId = id;
        mTitle = title;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }
}
