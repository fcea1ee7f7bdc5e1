package com.bravazo.sharedlibrary;

/**
 * Says, on the current thread, which request a video poster (a frame taken from a video) is made
 * for: when the request was submitted and who made it. enter and exit come in pairs and nest;
 * exit restores the context enter replaced.
 */
public class VideoPosterRequestContext {
    private static final ThreadLocal<VideoPosterRequestContext> sCurrent = new ThreadLocal<VideoPosterRequestContext>();

    private final long mSubmittedAt;
    private final Object mOwner;

    private VideoPosterRequestContext(long submittedAt, Object owner) {
        mSubmittedAt = submittedAt;
        mOwner = owner;
    }

    /**
     * Makes a new context current and returns the one it replaces (possibly null), to be handed
     * to exit.
     */
    public static Object enter(long submittedAtElapsedMs, Object owner) {
        VideoPosterRequestContext previous = sCurrent.get();
        sCurrent.set(new VideoPosterRequestContext(submittedAtElapsedMs, owner));
        return previous;
    }

    public static void exit(Object token) {
        if (token instanceof VideoPosterRequestContext)
            sCurrent.set((VideoPosterRequestContext) token);
        else
            sCurrent.remove();
    }
}
