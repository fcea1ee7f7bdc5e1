package com.bravazo.gfolio.data;

import java.io.Serializable;

/**
 * A category an album belongs to (the list under the album's "category" key). Serializable,
 * because it sits in the album's property map.
 */
public class SnapCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private String m_id = null;

    public SnapCollection(String id) {
        m_id = id;
    }

    public String getId() {
        return m_id;
    }
}
