package com.bravazo.sharedlibrary;

/**
 * One piece of slideshow music. The URL is known up front only for sources that can give it
 * without a lookup; otherwise it is resolved when the track is about to play.
 */
public class MusicTrack {
    private final String mId;
    private final String mTitle;
    private final String mSource;
    private final String mUrl;
    private final String mMimeType;

    public MusicTrack(String id, String title, String source, String url, String mimeType) {
        mId = id;
        mTitle = title;
        mSource = source;
        mUrl = url;
        mMimeType = mimeType;
    }

    public String getId() {
        return mId;
    }
}
