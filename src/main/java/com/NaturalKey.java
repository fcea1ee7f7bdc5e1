package com;

import java.util.ArrayList;
import java.util.List;

/**
 * A sort key in natural order: runs of digits compare by their number, so "img2" comes before
 * "img10", and the text between them compares without regard to case unless caseSensitive is set.
 * Albums come before everything else. The key carries the object it was made for, so a sorted
 * list of keys gives the sorted objects back.
 */
public class NaturalKey implements Comparable<NaturalKey> {
	public Object image;
	private final String mKey;
	private final boolean mAlbum;
	// The key cut into digit and non-digit runs, made once so sorting does not cut it again.
	private final List<String> mParts;

	public NaturalKey(String key, boolean caseSensitive, Object image, boolean isAlbum) {
		this.image = image;
		mKey = key;
		mAlbum = isAlbum;
		mParts = new ArrayList<String>();
		if (key != null) {
			int start = 0;
			for (int i = 1; i <= key.length(); ++i) {
				if (i == key.length() || Character.isDigit(key.charAt(i)) != Character.isDigit(key.charAt(start))) {
					String part = key.substring(start, i);
					mParts.add(caseSensitive || Character.isDigit(part.charAt(0)) ? part : part.toLowerCase());
					start = i;
				}
			}
		}
	}

	/**
	 * Albums first; then a missing key first; then part by part: two digit runs by value (leading
	 * zeros ignored, so numbers of any length work), anything else as text. A key that is the
	 * start of the other comes first, and keys equal in this order fall back to plain text order.
	 */
	@Override
	public int compareTo(NaturalKey other) {
		if (mAlbum != other.mAlbum)
			return mAlbum ? -1 : 1;
		if (mKey == null || other.mKey == null)
			return mKey == null ? (other.mKey == null ? 0 : -1) : 1;
		int count = Math.min(mParts.size(), other.mParts.size());
		for (int i = 0; i < count; ++i) {
			String a = mParts.get(i);
			String b = other.mParts.get(i);
			int diff;
			if (Character.isDigit(a.charAt(0)) && Character.isDigit(b.charAt(0)))
				diff = compareNumbers(a, b);
			else
				diff = a.compareTo(b);
			if (diff != 0)
				return diff;
		}
		if (mParts.size() != other.mParts.size())
			return mParts.size() < other.mParts.size() ? -1 : 1;
		return mKey.compareTo(other.mKey);
	}

	private static int compareNumbers(String a, String b) {
		String x = stripZeros(a);
		String y = stripZeros(b);
		if (x.length() != y.length())
			return x.length() < y.length() ? -1 : 1;
		return x.compareTo(y);
	}

	private static String stripZeros(String digits) {
		int i = 0;
		while (i < digits.length() - 1 && digits.charAt(i) == '0')
			++i;
		return digits.substring(i);
	}
}
