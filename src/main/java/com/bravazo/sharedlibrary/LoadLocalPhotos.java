package com.bravazo.sharedlibrary;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Local (MediaStore) items: listing a folder, the read permission, deleting and reading EXIF.
 */
public class LoadLocalPhotos {

    /** ThumbnailActivity.onActivityResult lets a pending delete go ahead on this code. */
    private static final int REQUEST_DELETE = 781;

    /** Children of a local folder entry (see LoadLocalAlbums); the roots for any other parent. */
    public static JSONArray loadJSON(Context context, Map<String, Object> parent) {
        return LoadLocalAlbums.loadChildren(context, parent);
    }

    /** Photos may be read: READ_MEDIA_IMAGES (or the user's partial selection) on 33+, READ_EXTERNAL_STORAGE before. */
    public static boolean hasLocalPhotosPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED)
            return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Deletes one item. When the system wants the user to confirm (an item another app made, API
     * 29+), the confirmation is started with code 781 and false is returned: the delete is
     * deferred, and the app repeats it once the user agreed.
     */
    public static boolean delete(Activity activity, Map<String, Object> map) {
        Uri uri = Uri.parse((String) map.get(PhotoUtils.getPROP_URL()));
        try {
            activity.getContentResolver().delete(uri, null, null);
            LoadLocalAlbums.clearCaches();
            return true;
        }
        catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
                askUser(activity, ((RecoverableSecurityException) e).getUserAction().getActionIntent().getIntentSender());
                return false;
            }
            throw e;
        }
    }

    /**
     * Deletes several items by content URI. On API 30+ the system asks the user once for all of
     * them (code 781) and deletes them itself, so false (deferred) is returned.
     */
    public static boolean deleteMultiple(Activity activity, ArrayList<String> uris) {
        List<Uri> list = new ArrayList<Uri>();
        for (String uri : uris)
            list.add(Uri.parse(uri));
        LoadLocalAlbums.clearCaches();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent request = MediaStore.createDeleteRequest(activity.getContentResolver(), list);
            askUser(activity, request.getIntentSender());
            return false;
        }
        ContentResolver resolver = activity.getContentResolver();
        for (Uri uri : list)
            resolver.delete(uri, null, null);
        return true;
    }

    private static void askUser(Activity activity, IntentSender sender) {
        try {
            activity.startIntentSenderForResult(sender, REQUEST_DELETE, null, 0, 0, 0);
        }
        catch (IntentSender.SendIntentException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the item's EXIF into MetaUtils' store, once. On API 29+ the original file is asked for
     * when ACCESS_MEDIA_LOCATION is granted, since MediaStore otherwise blanks the GPS tags.
     */
    public static void readMetadata(Context context, Map<String, Object> map) {
        if (!MetaUtils.supportsMetadata(map) || MetaUtils.readPhotoMetadata(context, map) != null)
            return;
        try {
            Uri uri = Uri.parse((String) map.get(PhotoUtils.getPROP_URL()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED)
                uri = MediaStore.setRequireOriginal(uri);
            InputStream in = context.getContentResolver().openInputStream(uri);
            MetaUtils.writePhotoMetadata(context, map, in);
        }
        catch (Throwable t) {
            Logger.log("", t);
        }
    }
}
