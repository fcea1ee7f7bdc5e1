package com.bravazo.gfolio.data;

/**
 * View and transfer counters of a picture or album; the same counters as SmugStatistics, which it
 * extends, so StatsActivity can show it.
 */
public class SnapStatistics extends SmugStatistics {
    private static final long serialVersionUID = 2004989456933147669L;

    public SnapStatistics(SmugStatistics counters) {
        m_hits = counters.m_hits;
        m_bytes = counters.m_bytes;
        m_original = counters.m_original;
        m_large = counters.m_large;
        m_medium = counters.m_medium;
        m_small = counters.m_small;
        m_XLarge = counters.m_XLarge;
        m_X2Large = counters.m_X2Large;
        m_X3Large = counters.m_X3Large;
        m_video320 = counters.m_video320;
        m_video640 = counters.m_video640;
        m_video960 = counters.m_video960;
        m_video1280 = counters.m_video1280;
        m_video1920 = counters.m_video1920;
    }
}
