/*
 * Builds a 16x16 JPEG in the cache directory and writes date, maker and GPS tags into it with
 * ExifInterface, then runs it through MetaUtils. Nothing is stored for the photo id at first.
 * Writing from the file's stream stores a PhotoMetadata, merging copies the date taken into the
 * photo map, and deleting removes the stored record. GraphicsMode NATIVE lets Bitmap.compress
 * produce real JPEG bytes.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.bravazo.sharedlibrary.database.PhotoMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

/** EXIF of a JPEG is read, stored under the photo's id and deleted again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MetaUtilsTest {

    @Test
    public void readsExifIntoTheStore() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File jpeg = new File(context.getCacheDir(), "exif.jpg");
        FileOutputStream out = new FileOutputStream(jpeg);
        // The pixels do not matter; the bitmap only gives ExifInterface a valid JPEG to add tags
        // to.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2021:06:05 14:30:00");
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        // Degrees, minutes and seconds as rationals: 48 + 51/60 = 48.85, which stays positive with
        // ref N.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        // 2 + 21/60 = 2.35, which ref W makes -2.35.
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,21/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();

        HashMap<String, Object> photo = new HashMap<String, Object>();
        // Metadata is stored and looked up by this id alone.
        photo.put(PhotoUtils.getPROP_ID(), "local2.photo.7");
        assertNull(MetaUtils.readPhotoMetadata(context, photo));
        MetaUtils.writePhotoMetadata(context, photo, new FileInputStream(jpeg));

        PhotoMetadata stored = MetaUtils.readPhotoMetadata(context, photo);
        assertNotNull(stored);
        assertEquals(48.85, stored.getLatitude(), 0.001);
        assertEquals(-2.35, stored.getLongitude(), 0.001);
        assertEquals("Maker", stored.getMake());
        // SimpleDateFormat parses in the default time zone, so the stored date is expected to be
        // the EXIF time read as local time.
        long taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2021:06:05 14:30:00").getTime();
        assertEquals(Long.valueOf(taken), stored.getDateTaken());

        // Puts the stored values into the photo map under the PhotoUtils property names.
        MetaUtils.mergeMetadata(context, stored, photo);
        assertEquals(Long.valueOf(taken), photo.get(PhotoUtils.getPROP_DATE_TAKEN()));

        MetaUtils.deletePhotoMetadata(context, photo);
        assertNull(MetaUtils.readPhotoMetadata(context, photo));
    }
}
