package com.bravazo.gfolio.data;

/**
 * View and transfer counters of a picture or album; the same counters as SmugStatistics, which it
 * extends, so StatsActivity can show it.
 */
public class SnapStatistics extends SmugStatistics {
    private static final long serialVersionUID = 2004989456933147669L;
}
