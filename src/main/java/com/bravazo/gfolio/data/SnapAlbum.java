package com.bravazo.gfolio.data;

import android.content.Context;

import com.bravazo.sharedlibrary.NASort;
import com.bravazo.sharedlibrary.RemoteConfig;

/**
 * A folder: a SnapImage whose property map describes an album. It keeps the map, get/put and the
 * rest of SnapImage, and adds the album flags and the title order used for album lists.
 */
public class SnapAlbum extends SnapImage {

    private static final long serialVersionUID = -6405256322107778503L;

    public SnapAlbum() {
    }

    /**
     * Sort code used when none has been chosen: 12, the order of the source ("sequence"), which
     * the sort sheets label as the default.
     */
    public static int defaultSort(Context context) {
        return 12;
    }

    /**
     * These flags test for presence only; any non-null value counts.
     */
    public boolean isGroup() {
        return get("group") != null;
    }

    public boolean isContact() {
        return get("contact") != null;
    }

    public boolean isSearch() {
        return get("search") != null;
    }

    public boolean isRootPhotos() {
        return "ROOTPHOTOS".equals(get("id"));
    }

    /**
     * Albums come before any other item (SnapImage returns 1 the other way round). Two albums
     * compare by title like SnapImage compares captions: a missing title first, then NASort when
     * natural_sort is on, else case-insensitive with a case-sensitive tie break.
     */
    @Override
    public int compareTo(Object another) {
        if (!(another instanceof SnapAlbum))
            return -1;
        String mytitle = (String) get("title");
        String othertitle = (String) ((SnapAlbum) another).get("title");
        if (mytitle != null && othertitle != null) {
            if (RemoteConfig.bool("natural_sort"))
                return new NASort(false).compare(mytitle, othertitle);
            int comp = mytitle.toLowerCase().compareTo(othertitle.toLowerCase());
            if (comp == 0)
                return mytitle.compareTo(othertitle);
            return comp;
        }
        else if (mytitle == null && othertitle != null) //null first
            return -1;
        else if (mytitle != null && othertitle == null)
            return 1;
        return 0;
    }
}
