/*
 * Checks NaturalKey ordering by wrapping plain strings in NaturalKey objects, sorting them with
 * Collections.sort and reading back each key's image to compare the resulting order as one printed
 * list.
 */
package com.bravazo.gfolio;

import static org.junit.Assert.assertEquals;

import com.NaturalKey;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Natural order: numbers by value (any length, leading zeros ignored), text without regard to
 * case, albums first, a missing key first.
 */
public class NaturalKeyTest {

    /**
     * The albums array may be null, and then no key is an album; a null key keeps the text "null"
     * as its image so the printed list can still show where the missing key landed.
     */
    private static List<String> sort(String[] keys, boolean[] albums) {
        List<NaturalKey> list = new ArrayList<NaturalKey>();
        for (int i = 0; i < keys.length; ++i)
            list.add(new NaturalKey(keys[i], false, keys[i] == null ? "null" : keys[i], albums != null && albums[i]));
        Collections.sort(list);
        List<String> out = new ArrayList<String>();
        for (NaturalKey k : list)
            out.add((String) k.image);
        return out;
    }

    @Test
    public void numbersCompareByValue() {
        // The twenty-digit run is too long for a long and still sorts last by value, and IMG2
        // falls between img1 and img010 although its case differs.
        assertEquals("[img1, IMG2, img010, img10b, img99999999999999999999]",
                sort(new String[] { "img99999999999999999999", "img10b", "IMG2", "img010", "img1" }, null).toString());
    }

    @Test
    public void albumsAndMissingKeysComeFirst() {
        // Zoo is the only album, so it leads despite its letter; the null key comes next, ahead of
        // a and b.
        assertEquals("[Zoo, null, a, b]",
                sort(new String[] { "b", "a", null, "Zoo" }, new boolean[] { false, false, false, true }).toString());
    }
}
