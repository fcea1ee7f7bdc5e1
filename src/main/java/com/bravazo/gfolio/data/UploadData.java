/*
 * Holds one upload's settings and progress: source URL, caption, description, keywords, album,
 * visibility flags and size, plus a status using the STATE_ codes.
 */
package com.bravazo.gfolio.data;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

public class UploadData implements Serializable {
    public String m_url = null;
    public String m_caption = null;
    public String m_description = null;
    public String m_keywords = null;
    public String m_album = null;
    public String m_albumTitle = null;
    public boolean m_hidden = false;
    public boolean m_family = false;
    public boolean m_friends = false;
    public long m_size = 0;
    public String m_uploadLocation = null;

    // status
    static public final int STATE_NEW = -1;
    static public final int STATE_COMPLETE = 2;
    static public final int STATE_FAILED = -2;
    static public final int STATE_STOP = -3;
    static public final int STATE_UPLOADING = 1;
    public int m_progress = 0;

    /**
     * Transient, so it is null after deserialization.
     */
    transient public Fragment m_fragment = null;
    public String m_error = null;


    public long m_status = STATE_NEW;

    /**
     * Equality and hashing use only m_url, so that field must be set before either is used.
     */
    @Override
    public int hashCode() {
        return m_url.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if( !(o instanceof UploadData) )
            return false;
        UploadData u2 = (UploadData)o;
        return m_url.equals(u2.m_url);
    }
}
