/*
 * Reads and writes a text map from names to integer ratings, one entry per line in the form
 * :F:name:R:rating. read parses each line into a HashMap and closes both the reader and the
 * stream. write emits each entry that has a non-null rating and then closes the writer.
 */
package com.bravazo.gfolio.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;

public final class RatingFile {
    public static final HashMap<String, Integer> read(FileInputStream inputStream) throws Throwable {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 4096);
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        while( reader.ready() ) {
            String line = reader.readLine();
            if (line != null) {
                // Example: ":F:a.jpg:R:3" gives a name from index 3 up to the :R: at index 8,
                // which is "a.jpg", and a rating of "3". A line without the markers makes
                // substring throw, and the exception propagates to the caller.
                int nameStart = line.indexOf(":F:")+3;
                int nameEnd = line.indexOf(":R:");
                int ratingStart = nameEnd+3;
                int ratingEnd = line.length();
                map.put(line.substring(nameStart, nameEnd), Integer.valueOf(line.substring(ratingStart, ratingEnd)));
            }
        }
        reader.close();
        inputStream.close();
        return map;
    }

    public static final void write(FileOutputStream outputStream, HashMap<String, Integer> map) throws Throwable {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
        // Entries come out in HashMap order, so line order is not stable between writes.
        Iterator itr = map.keySet().iterator();
        while (itr.hasNext()) {
            String key = (String)itr.next();
            Integer rating = map.get(key);
            // Entries with a null rating are skipped, so they are absent after the next read.
            if( rating != null )
            writer.write(":F:"+ key+":R:"+rating + "\n");
        }
        writer.flush();
        writer.close();
    }
}
