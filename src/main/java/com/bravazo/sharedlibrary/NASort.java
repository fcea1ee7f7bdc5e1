package com.bravazo.sharedlibrary;

import java.util.Comparator;

/**
 * Natural order: runs of digits compare by their number, the rest as text, so "img2" sorts before
 * "img10". Without case sensitivity "A" and "a" compare equal.
 */
public class NASort implements Comparator<String> {
    private final boolean mCaseSensitive;

    public NASort(boolean caseSensitive) {
        mCaseSensitive = caseSensitive;
    }

    @Override
    public int compare(String a, String b) {
        int i = 0;
        int j = 0;
        int la = a.length();
        int lb = b.length();
        // Decides ties between numbers that differ only by leading zeros ("01" after "1"), used
        // only when everything else is equal.
        int zeros = 0;
        while (i < la && j < lb) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int startA = i;
                int startB = j;
                while (i < la && a.charAt(i) == '0')
                    ++i;
                while (j < lb && b.charAt(j) == '0')
                    ++j;
                int digitsA = i;
                int digitsB = j;
                while (i < la && Character.isDigit(a.charAt(i)))
                    ++i;
                while (j < lb && Character.isDigit(b.charAt(j)))
                    ++j;
                int lengthA = i - digitsA;
                int lengthB = j - digitsB;
                // More significant digits means a bigger number.
                if (lengthA != lengthB)
                    return lengthA < lengthB ? -1 : 1;
                for (int k = 0; k < lengthA; ++k) {
                    int diff = a.charAt(digitsA + k) - b.charAt(digitsB + k);
                    if (diff != 0)
                        return diff < 0 ? -1 : 1;
                }
                if (zeros == 0)
                    zeros = Integer.compare(digitsA - startA, digitsB - startB);
            }
            else {
                if (ca != cb) {
                    int diff = mCaseSensitive ? Character.compare(ca, cb) : compareIgnoreCase(ca, cb);
                    if (diff != 0)
                        return diff < 0 ? -1 : 1;
                }
                ++i;
                ++j;
            }
        }
        // The shorter text (a prefix of the other) comes first.
        int rest = Integer.compare(la - i, lb - j);
        if (rest != 0)
            return rest;
        return zeros;
    }

    private static int compareIgnoreCase(char a, char b) {
        char ua = Character.toUpperCase(a);
        char ub = Character.toUpperCase(b);
        if (ua == ub)
            return 0;
        return Character.compare(Character.toLowerCase(ua), Character.toLowerCase(ub));
    }
}
