package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Numbers inside names sort by value, text by letters, and the order is a proper one (TimSort
 * throws on a comparator that breaks its contract).
 */
public class NASortTest {

    @Test
    public void sortsNumbersByValue() {
        List<String> names = new ArrayList<String>(Arrays.asList("img10.jpg", "IMG2.jpg", "img1.jpg", "beach 3", "beach 20", "img02.jpg", "beach"));
        Collections.sort(names, new NASort(false));
        assertEquals(Arrays.asList("beach", "beach 3", "beach 20", "img1.jpg", "IMG2.jpg", "img02.jpg", "img10.jpg"), names);
    }

    @Test
    public void caseOnlyMattersWhenAskedFor() {
        assertEquals(0, new NASort(false).compare("Photo", "photo"));
        assertTrue(new NASort(true).compare("Photo", "photo") < 0);
    }

    @Test
    public void orderIsAntisymmetricAndTransitive() {
        String[] values = {"a", "A", "a1", "a01", "a2", "a10", "b", "1", "01", "10", "x9y", "x10y", "", "a b"};
        NASort sort = new NASort(false);
        for (String a : values) {
            for (String b : values) {
                assertEquals(a + " vs " + b, Integer.signum(sort.compare(a, b)), -Integer.signum(sort.compare(b, a)));
                for (String c : values) {
                    if (sort.compare(a, b) <= 0 && sort.compare(b, c) <= 0)
                        assertTrue(a + " <= " + b + " <= " + c, sort.compare(a, c) <= 0);
                }
            }
        }
    }
}
