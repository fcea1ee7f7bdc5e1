/*
 * Builds one photo and four albums, one of them untitled, adds them in mixed order to a single
 * list, sorts it with Collections.sort and checks every position by identity. The titles differ in
 * case, so a case-sensitive order would put "Banana" ahead of "apple".
 */
package com.bravazo.gfolio.data;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Album lists sort through SnapAlbum.compareTo: albums before other items, albums by title
 * without regard to case, an album without a title first.
 */
@RunWith(RobolectricTestRunner.class)
public class SnapAlbumSortTest {

    private static SnapAlbum album(String title) {
        SnapAlbum a = new SnapAlbum();
        // A null title is stored as given and stands for an album without a title.
        a.put("title", title);
        return a;
    }

    @Test
    public void sortsAlbumsByTitleAheadOfItems() {
        // The caption "aaa" would sort ahead of every album title as text, so the photo's last
        // place shows that albums come before items whatever their text.
        SnapImage photo = new SnapImage();
        photo.put(SnapImage.PROP_CAPTION, "aaa");
        SnapAlbum cherry = album("cherry");
        SnapAlbum banana = album("Banana");
        SnapAlbum apple = album("apple");
        SnapAlbum untitled = album(null);

        List<SnapImage> list = new ArrayList<SnapImage>();
        Collections.addAll(list, photo, cherry, banana, untitled, apple);
        Collections.sort(list);

        assertSame(untitled, list.get(0));
        assertSame(apple, list.get(1));
        assertSame(banana, list.get(2));
        assertSame(cherry, list.get(3));
        assertSame(photo, list.get(4));
    }
}
