/*
 * Holds one album as a free-form map from string keys to values, plus helpers that read flags from
 * that map and a title ordering for sorting. Keys are written with put and read with get; the
 * PROP_ constants name some of them. The group, contact and search keys mark album kinds by their
 * mere presence. The class also carries shared sort-mode codes and special album name constants.
 */
package com.bravazo.gfolio.data;

import java.io.Serializable;
import java.util.HashMap;

public final class SmugAlbum implements Serializable, Comparable {

    private static final long serialVersionUID = -6405256322107778503L;

    public static final String PROP_ID = "id";
    public static final String PROP_DESCRIPTION = "description";
    public static final String PROP_FARM = "farm";
    public static final String PROP_CATEGORY = "category";
    public static final String PROP_TITLE = "title";
    public static final String PROP_LASTUPDATED = "modifiedDate";

    /**
     * Created in the constructor, so put and get never meet a null map; a key never put reads as
     * null.
     */
    private HashMap<String, Object> m_data = null;

    public SmugAlbum() {
        m_data = new HashMap<String, Object>();
    }

    public void put(String key, Object data) {
        m_data.put(key, data);
    }

    public Object get(String key) {
        return m_data.get(key);
    }

    /**
     * The album's own farm value wins over the argument, which is used only when the album has
     * none.
     */
    public String getURL(String farm) {
        Object o = get("farm");
        return o == null ? "http://farm"+farm+".static.flickr.com/" : "http://farm" + get("farm") + ".static.flickr.com/" ;
    }

    /**
     * Only the key's presence matters: any non-null value, even Boolean false, makes this true.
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

    /**
     * Titles that start with a number followed by a space sort by that number, so "2 Rome" comes
     * before "10 Paris", and numbered titles come before the rest. Ties, and titles without a number
     * among themselves, use case-insensitive text order. A null title, or another type of object,
     * compares as 0.
     */
    @Override
    public int compareTo(Object another) {
        if (another instanceof SmugAlbum) {
            String mytitle = (String)get("title");
            String othertitle = (String)((SmugAlbum)another).get("title");
            if (mytitle != null && othertitle != null) {
                // Each title is parsed on its own: "Rome" has no space and "Big Rome" has a
                // non-numeric first word, so both give -1.
                int m = leadingNumber(mytitle);
                int o = leadingNumber(othertitle);
                if (m == -1 && o == -1)
                    return mytitle.toLowerCase().compareTo(othertitle.toLowerCase());
                // Exactly one side is numbered at this point, and the unnumbered side sorts after
                // it.
                if (m == -1 || o == -1)
                    return m == -1 ? 1 : -1;
                // Equal numbers fall back to lowercase text, e.g. "3 Oslo" against "3 Bergen"
                // compares "3 oslo" with "3 bergen" and returns a positive value.
                return m < o ? -1 : ( m > o ? 1 : mytitle.toLowerCase().compareTo(othertitle.toLowerCase()));

            }
        }
        return 0;
    }

    // Parses a leading number ending at the first space, or -1 if none.
    private static int leadingNumber(String title) {

        if (title != null) {
            // Only text before the first space is parsed, so a title of just "42", with no space,
            // counts as unnumbered.
            int index = title.indexOf(' ');
            if (index != -1) {
                String t = title.substring(0, index);
                try {
                    // Any parse failure, such as letters or a number beyond int range, returns -1
                    // and the title sorts as unnumbered.
                    return new Integer(t);
                } catch (Throwable e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Numeric codes naming image sort modes by date taken, date updated, size, name and type.
     */
    public static final int SORT_DATE_TAKEN = 1;
    public static final int SORT_DATE_UPDATED = 2;
    public static final int SORT_FILESIZE = 3;
    public static final int SORT_FILENAME = 4;
    public static final int SORT_FILETYPE = 5;

    /**
     * Names for special album kinds such as contacts, groups, favorites, search and photos in no
     * set.
     */
    public static final String CONTACTS = "CONTACTS";
    public static final String CONTACTLIST = "CONTACTLIST";
    public static final String GROUPLIST = "GROUPLIST";
    public static final String INTERESTING = "INTERESTINGNESS";
    public static final String PHOTOSTREAM = "PHOTOSTREAM";
    public static final String FAVORITES = "FAVORITES";
    public static final String SEARCH = "SEARCH";
    public static final String POPULAR = "POPULAR";
    public static final String NOSET = "NOSET";


}
