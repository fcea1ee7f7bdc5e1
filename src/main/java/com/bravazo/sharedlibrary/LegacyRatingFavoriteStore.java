package com.bravazo.sharedlibrary;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * The favourites of an album, read from its rating file ("ALBUM_R_" + album id). Each line is
 * ":F:<item id>:R:<rating>"; an item with a rating above 0 is a favourite.
 */
public class LegacyRatingFavoriteStore {
    private final HashMap<String, Integer> mRatings;

    public LegacyRatingFavoriteStore() {
        this(new HashMap<String, Integer>());
    }

    private LegacyRatingFavoriteStore(HashMap<String, Integer> ratings) {
        mRatings = ratings;
    }

    /**
     * Reads and closes the stream. A later line for the same item replaces an earlier one; a line
     * without both markers or with a rating that is not a number is an error.
     */
    public static LegacyRatingFavoriteStore read(FileInputStream inputStream) throws IOException {
        HashMap<String, Integer> ratings = new HashMap<String, Integer>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 4096);
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty())
                    continue;
                int nameStart = line.indexOf(":F:");
                // The first ":R:" after the name marker ends the name.
                int nameEnd = line.indexOf(":R:", nameStart + 3);
                if (nameStart < 0 || nameEnd < 0)
                    throw new IOException("Bad rating line: " + line);
                try {
                    ratings.put(line.substring(nameStart + 3, nameEnd), Integer.valueOf(line.substring(nameEnd + 3).trim()));
                }
                catch (NumberFormatException e) {
                    throw new IOException("Bad rating line: " + line, e);
                }
            }
        }
        finally {
            reader.close();
        }
        return new LegacyRatingFavoriteStore(ratings);
    }

    public boolean isFavorite(String id) {
        Integer rating = mRatings.get(id);
        return rating != null && rating > 0;
    }

    /**
     * Two stores are equal when they hold the same ratings.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof LegacyRatingFavoriteStore && mRatings.equals(((LegacyRatingFavoriteStore) o).mRatings);
    }

    @Override
    public int hashCode() {
        return mRatings.hashCode();
    }
}
