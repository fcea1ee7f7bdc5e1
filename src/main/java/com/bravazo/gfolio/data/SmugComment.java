/*
 * Holds one comment as public string fields: id, date, text, and the author's id and name. The
 * constructor sets all five, and the class is serializable.
 */
package com.bravazo.gfolio.data;

import java.io.Serializable;

public class SmugComment implements Serializable {

    private static final long serialVersionUID = 3658058585378363346L;

    public String m_id = null;
    public String m_date = null;
    public String m_text = null;
    public String m_user = null;
    public String m_userId = null;

    /**
     * The argument order puts userId before the user name, unlike the field order above.
     */
    public SmugComment(String id, String date, String text, String userId, String user) {
        m_id = id;
        m_date = date;
        m_text = text;
        m_userId = userId;
        m_user = user;
    }
}
