package com.bravazo.gfolio.data;

/**
 * A comment on a picture; the same fields as SmugComment, which it extends.
 */
public class SnapComment extends SmugComment {

    private static final long serialVersionUID = 3658058585378363346L;

    /**
     * The parameter order is userId and then user, as in SmugComment.
     */
    public SnapComment(String id, String date, String text, String userId, String user) {
        super(id, date, text, userId, user);
    }
}
