/*
 * Immutable serializable record pairing an integer id and a key with a highlight type, which
 * TYPE_FEATURED and TYPE_RANDOM name; the constructor stores any type string as given.
 */
package com.bravazo.gfolio.data;

import java.io.Serializable;

public class SnapHighlight implements Serializable {
    private static final long serialVersionUID = 845801780870483381L;
    public static final String TYPE_FEATURED = "Featured";
    public static final String TYPE_RANDOM = "Random";

    private int m_id;
    private String m_key;
    private String m_type;

    public SnapHighlight(int id, String key, String type) {
        m_id = id;
        m_key = key;
        m_type = type;
    }

    public int getId() {
        return m_id;
    }

    public String getKey() {
        return m_key;
    }

    public String getType() {
        return m_type;
    }

}
