/*
 * Immutable record of a highlight, with a numeric id, a key and a type string. Getters are the
 * only access, and the Featured and Random constants name the type values.
 */
package com.bravazo.gfolio.data;

import java.io.Serializable;

public class SmugHighlight implements Serializable {

    private static final long serialVersionUID = 845801780870483381L;
    public static final String TYPE_FEATURED = "Featured";
    public static final String TYPE_RANDOM = "Random";

    private int m_id = 0;
    private String m_key = null;
    private String m_type = null;

    public SmugHighlight(int id, String key, String type) {
        m_id = id;
        m_key = key;
        m_type = type;
    }

    public int getId() {return m_id; }
    public String getKey() {return m_key; }
    public String getType() {return m_type; }
}
