/*
 * Manages photo albums backed by Google Drive folders: it creates and deletes folders, lists a
 * folder's children as a JSONArray, and turns those JSON entries into SnapAlbum or SnapImage
 * objects. Local, network and DLNA album types skip Drive and go to PhotoUtils. Every Drive call
 * is preceded by SnapBasicOperations.login and then Account.getDrive. Folders that live in a
 * shared drive get composite IDs of the form prefix, drive ID, item ID from
 * normalizeSharedDriveItems or addSharedDrives; get() decodes such an ID so the next listing is
 * scoped to that drive. The all-drives request flags are switched on by the remote config key or
 * the "forceAllDrives" preference.
 */
package com.bravazo.gfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.DriveList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.DLNAItem;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.VideoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; the only class-level value is the ID prefix constant, and
 * session handling is inherited from SnapBasicOperations.
 */
public class SnapAlbumOperations extends SnapBasicOperations {
    /**
     * Marks a composite shared-drive ID. Encoding, decoding and normalization all test for it, so
     * an ID that already starts with it is never wrapped a second time.
     */
    private static final String SHARED_DRIVE_PREFIX = "sharedDrive:";

    /**
     * Inserts a folder with a single parent and returns the new folder's Drive ID. A null or "/"
     * parent means the My Drive root. If the failure message mentions EOFException, the same
     * insert is rebuilt and tried exactly once more; a second failure is wrapped without logging.
     * Any other IOException is logged and wrapped as error_json.
     */
    public static String create(Context context, Account account, String parentId, String name) throws UserException {
        if (parentId == null || parentId.equals("/"))
            parentId = "root";
        // Login runs before the Drive client is fetched, the same order used by every public Drive
        // method in this class.
        SnapBasicOperations.login(context, account);
        Drive drive = Account.getDrive(context);
        try {
            File body = new File();
            body.setTitle(name);
            body.setMimeType("application/vnd.google-apps.folder");
            List<ParentReference> parents = new ArrayList<ParentReference>(1);
            ParentReference parent = new ParentReference();
            parent.setId(parentId);
            parents.add(parent);
            body.setParents(parents);
            Drive.Files.Insert ins = drive.files().insert(body);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SharedConstants.APPLICATION_CONTEXT);
            // With the flag set, the insert accepts a parent inside a shared drive; without it,
            // the Drive API only resolves My Drive parents.
            if (RemoteConfig.bool("force_all_drives") || settings.getBoolean("forceAllDrives", false)) {
                ins.setSupportsAllDrives(true);
            }
            File file = ins.execute();
            return file.getId();
        } catch (IOException e) {
            // String.valueOf turns a null message into the text "null", so the contains check
            // returns false instead of throwing.
            if (String.valueOf(e.getMessage()).contains("EOFException")) {
                try {
                    File body = new File();
                    body.setTitle(name);
                    body.setMimeType("application/vnd.google-apps.folder");
                    List<ParentReference> parents = new ArrayList<ParentReference>(1);
                    ParentReference parent = new ParentReference();
                    parent.setId(parentId);
                    parents.add(parent);
                    body.setParents(parents);
                    Drive.Files.Insert ins = drive.files().insert(body);
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SharedConstants.APPLICATION_CONTEXT);
                    if (RemoteConfig.bool("force_all_drives") || settings.getBoolean("forceAllDrives", false)) {
                        ins.setSupportsAllDrives(true);
                    }
                    File file = ins.execute();
                    return file.getId();
                } catch (IOException ex) {
                    throw new UserException(R.string.error_json, ex);
                }
            } else {
                Bravazo.log("", e);
                throw new UserException(R.string.error_json, e);
            }
        }
    }

    /**
     * Deletes a folder by ID, with null or "/" mapping to "root". A failure whose message contains
     * "401" or "EOFException" clears the session time, logs in again, reloads the Drive client and
     * retries once on the fresh client. Any other error, or a failed retry, becomes a
     * UserException with error_json.
     */
    public static void delete(Context context, Account account, String albumId) throws UserException {
        if (albumId == null || albumId.equals("/"))
            albumId = "root";
        SnapBasicOperations.login(context, account);

        Drive drive = Account.getDrive(context);
        try {
            delete(drive, albumId);
        } catch (IOException e) {
            Bravazo.log("", e);
            if (String.valueOf(e.getMessage()).contains("401") || String.valueOf(e.getMessage()).contains("EOFException")) {
                // The retry runs on the client returned after reloadDrive, not on the drive
                // instance that just failed.
                SDKHelper.deleteSessionTime(context);
                SnapBasicOperations.login(context, account);

                Account.reloadDrive(context);
                Drive freshDrive = Account.getDrive(context);
                try {
                    delete(freshDrive, albumId);
                } catch (IOException ioex) {
                    Bravazo.log("", ioex);
                    throw new UserException(R.string.error_json, ioex);
                }
            } else {
                throw new UserException(R.string.error_json, e);
            }
        }
    }

    /**
     * Executes a single delete request and lets IOException propagate, so the public overload
     * decides whether to retry. The all-drives flag is applied here so items in shared drives can
     * also be removed.
     */
    private static void delete(Drive drive, String albumId) throws IOException {
        Drive.Files.Delete del = drive.files().delete(albumId);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SharedConstants.APPLICATION_CONTEXT);
        if (RemoteConfig.bool("force_all_drives") || settings.getBoolean("forceAllDrives", false)) {
            del.setSupportsAllDrives(true);
        }
        del.execute();
    }

    /**
     * Returns the children of an album as Drive JSON items. Special IDs are resolved first:
     * "MYCOMPUTER" uses the cached folder ID, "root" may refresh that cache, "INTERESTINGNESS"
     * lists shared-with-me items, and a "SEARCH" prefix runs a text search. Results are collected
     * over at most nine requests of 1000 items each. An IOException whose message contains "401"
     * maps to error_invalidsession; any other IOException or JSON error maps to error_json.
     */
    public static JSONArray get(Context context, Account account, String albumId, int albumType) throws UserException {
        try {
            // Non-Drive album types, or the NFOLIO build setting, return straight from PhotoUtils
            // before any login or Drive call happens.
            if (albumType == LocalTabHelper.TYPE_LOCAL || albumType == LocalTabHelper.TYPE_NETWORK || albumType == LocalTabHelper.TYPE_DLNA || Constants.NFOLIO)
                return PhotoUtils.getAlbums(context, albumType);

            // Detect sharedDrive: encoded ID and parse drive/item IDs
            boolean isInteresting = "INTERESTINGNESS".equals(albumId);
            String sharedDriveId = null;
            String originalAlbumId = albumId;
            // originalAlbumId keeps the encoded form for the final log line. albumId becomes the
            // plain item ID, and sharedDriveId later scopes the requests to that drive.
            String[] parsed = decodeSharedDriveId(albumId);
            if (parsed != null) {
                sharedDriveId = parsed[0];
                albumId = parsed[1];
            }
            if (albumId == null || albumId.equals("/"))
                albumId = "root";

            Bravazo.log("Getting files for: " + albumId);

            SnapBasicOperations.login(context, account);
            Drive drive = Account.getDrive(context);
            // The cache keys are suffixed with the current user. With no user stored, the suffix
            // is empty, so the keys become plain "myComputer" and "myComputerTime".
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String user = sharedPref.getString("currentUser", null);
            if (user == null)
                user = "";
            if ("MYCOMPUTER".equals(albumId)) {
                // The cached value may be null if no folder was found on the last refresh.
                albumId = sharedPref.getString("myComputer" + user, null);
            } else if ("root".equals(albumId)) {
                // The default time is 0, so the first root listing always searches. The window is
                // 1000*60*60*6 = 21,600,000 ms, which fits in an int.
                long t = sharedPref.getLong("myComputerTime" + user, 0);
                if (System.currentTimeMillis() - t > (1000 * 60 * 60 * 6)) {
                    // Refresh the cached "My Computer" folder ID at most every 6 hours
                    boolean found = false;
                    try {
                        // The folder is looked up by its localized title, so the match depends on
                        // the device language.
                        String search = "title = '" + context.getResources().getString(com.bravazo.sharedlibrary.R.string.my_computer) + "' and mimeType = 'application/vnd.google-apps.folder'";
                        Drive.Files.List my_request = drive.files().list();
                        // Only the first match is used; at most two are requested.
                        my_request.setMaxResults(2);
                        my_request.setQ(search);
                        FileList files = my_request.execute();
                        if (files != null && files.getItems() != null && files.getItems().size() > 0) {
                            String computerID = files.getItems().get(0).getId();
                            if (computerID != null) {
                                SharedPreferences.Editor ed = sharedPref.edit();
                                ed.putString("myComputer" + user, computerID);
                                ed.putLong("myComputerTime" + user, System.currentTimeMillis());
                                SDKHelper.commit(ed);
                                found = true;
                            }
                        }
                    } catch (Throwable t2) {
                        Bravazo.log("", t2);
                    }
                    // When nothing is found, or the lookup throws, the cached ID is removed but
                    // the timestamp is still written. No new search happens until the 6-hour
                    // window passes again.
                    if (!found) {
                        SharedPreferences.Editor ed = sharedPref.edit();
                        ed.remove("myComputer" + user);
                        ed.putLong("myComputerTime" + user, System.currentTimeMillis());
                        SDKHelper.commit(ed);
                    }
                }
            }

            // For albumId "abc" this produces "'abc' in parents and trashed=false".
            String query = "'" + albumId + "' in parents and trashed=false";
            Drive.Files.List request = drive.files().list();
            request.setMaxResults(1000);
            // The field mask limits each item to what the app reads and keeps nextPageToken for
            // paging. driveId and shortcutDetails are needed by normalizeSharedDriveItems and
            // fromJSON.
            String fields = "items(mimeType,id,driveId,title,description,modifiedDate,createdDate,ownerNames,fileSize,fileExtension,editable,imageMediaMetadata,videoMediaMetadata,thumbnailLink,downloadUrl,shortcutDetails),nextPageToken";
            request.setFields(fields);
            // The shared-with-me listing replaces the parent query entirely, so albumId itself is
            // not used for this album.
            if (isInteresting) {
                request.setOrderBy("modifiedDate desc");
                query = "sharedWithMe";
            } else if (albumId.startsWith("SEARCH")) {
                // Escape backslashes and quotes so the search text stays inside the query literal
                String text = Uri.decode(albumId.substring(6)).replace("\\", "\\\\").replace("'", "\\'");
                // albumId.substring(6) drops the six characters of "SEARCH"; only the "drive"
                // space is searched.
                request.setSpaces("drive");
                // Example: for "SEARCHcat%27s", Uri.decode gives cat's and escaping gives cat\'s,
                // so the query contains title contains 'cat\'s'.
                query = "trashed=false and title contains '" + text + "' or fullText contains '" + text + "'";
            } else {
                request.setOrderBy("modifiedDate desc");
            }
            request.setQ(query);
            // A decoded shared-drive ID lists inside that drive; every other listing only gets the
            // all-drives flags when they are enabled.
            if (sharedDriveId != null)
                applySharedDriveContext(request, sharedDriveId);
            else
                applyAllDrivesFlags(request, sharedPref);
            FileList filelist = request.execute();
            // The FileList is re-read through its string form into org.json. getJSONArray throws
            // JSONException if "items" is absent, and that surfaces as error_json.
            String data = filelist.toString();
            JSONObject object = new JSONObject(data);
            JSONArray ret = object.getJSONArray("items");
            // IDs are rewritten in place before the items are returned or merged, so callers only
            // ever see composite IDs for shared-drive folders.
            normalizeSharedDriveItems(ret);

            String pageToken;
            // Search results stop after the first page. Other listings follow nextPageToken
            // through up to eight further nested requests, each preceded by a 150 ms pause.
            // Example: 2500 children take three requests (1000, 1000, 500), and the third page has
            // no token. After the ninth request, any remaining token is not followed.
            if (ret != null && (pageToken = filelist.getNextPageToken()) != null && !albumId.startsWith("SEARCH")) {
                try {
                    Thread.sleep(150);
                } catch (Throwable t) {
                    Bravazo.log("", t);
                }
                request = drive.files().list();
                request.setMaxResults(1000);
                // Continuation requests repeat the same query, fields and drive scoping, adding
                // only the page token.
                request.setOrderBy("modifiedDate desc");
                request.setFields(fields);
                request.setQ(query);
                request.setPageToken(pageToken);
                if (sharedDriveId != null)
                    applySharedDriveContext(request, sharedDriveId);
                else
                    applyAllDrivesFlags(request, sharedPref);
                filelist = request.execute();
                data = filelist.toString();
                object = new JSONObject(data);
                JSONArray array = object.getJSONArray("items");
                normalizeSharedDriveItems(array);

                if (array != null) {
                    try {
                        Thread.sleep(150);
                    } catch (Throwable t) {
                        Bravazo.log("", t);
                    }
                    int count = array.length();
                    try {
                        for (int i = 0; i < count; i++) {
                            JSONObject file = array.getJSONObject(i);
                            // allowed keeps folders, shortcuts and files whose extension is a
                            // supported image, video or raw format; anything else is not appended.
                            if (allowed(file))
                                ret.put(file);
                        }
                    } catch (JSONException e) {
                        Bravazo.log("", e);
                    }
                }
                if (array != null && (pageToken = filelist.getNextPageToken()) != null) {
                    try {
                        Thread.sleep(150);
                    } catch (Throwable t) {
                        Bravazo.log("", t);
                    }
                    request = drive.files().list();
                    request.setMaxResults(1000);
                    request.setOrderBy("modifiedDate desc");
                    request.setFields(fields);
                    request.setQ(query);
                    request.setPageToken(pageToken);
                    if (sharedDriveId != null)
                        applySharedDriveContext(request, sharedDriveId);
                    else
                        applyAllDrivesFlags(request, sharedPref);
                    filelist = request.execute();
                    data = filelist.toString();
                    object = new JSONObject(data);
                    array = object.getJSONArray("items");
                    normalizeSharedDriveItems(array);
                    if (array != null) {
                        int count = array.length();
                        try {
                            for (int i = 0; i < count; i++) {
                                JSONObject file = array.getJSONObject(i);
                                if (allowed(file))
                                    ret.put(file);
                            }
                        } catch (JSONException e) {
                            Bravazo.log("", e);
                        }
                    }
                    if (array != null && (pageToken = filelist.getNextPageToken()) != null) {
                        try {
                            Thread.sleep(150);
                        } catch (Throwable t) {
                            Bravazo.log("", t);
                        }
                        request = drive.files().list();
                        request.setMaxResults(1000);
                        request.setOrderBy("modifiedDate desc");
                        request.setFields(fields);
                        request.setQ(query);
                        request.setPageToken(pageToken);
                        if (sharedDriveId != null)
                            applySharedDriveContext(request, sharedDriveId);
                        else
                            applyAllDrivesFlags(request, sharedPref);
                        filelist = request.execute();
                        data = filelist.toString();
                        object = new JSONObject(data);
                        array = object.getJSONArray("items");
                        normalizeSharedDriveItems(array);
                        if (array != null) {
                            int count = array.length();
                            try {
                                for (int i = 0; i < count; i++) {
                                    JSONObject file = array.getJSONObject(i);
                                    if (allowed(file))
                                        ret.put(file);
                                }
                            } catch (JSONException e) {
                                Bravazo.log("", e);
                            }
                        }
                        if (array != null && (pageToken = filelist.getNextPageToken()) != null) {
                            try {
                                Thread.sleep(150);
                            } catch (Throwable t) {
                                Bravazo.log("", t);
                            }
                            request = drive.files().list();
                            request.setMaxResults(1000);
                            request.setOrderBy("modifiedDate desc");
                            request.setFields(fields);
                            request.setQ(query);
                            request.setPageToken(pageToken);
                            if (sharedDriveId != null)
                                applySharedDriveContext(request, sharedDriveId);
                            else
                                applyAllDrivesFlags(request, sharedPref);
                            filelist = request.execute();
                            data = filelist.toString();
                            object = new JSONObject(data);
                            array = object.getJSONArray("items");
                            normalizeSharedDriveItems(array);
                            if (array != null) {
                                int count = array.length();
                                try {
                                    for (int i = 0; i < count; i++) {
                                        JSONObject file = array.getJSONObject(i);
                                        if (allowed(file))
                                            ret.put(file);
                                    }
                                } catch (JSONException e) {
                                    Bravazo.log("", e);
                                }
                            }
                            if (array != null && (pageToken = filelist.getNextPageToken()) != null) {
                                try {
                                    Thread.sleep(150);
                                } catch (Throwable t) {
                                    Bravazo.log("", t);
                                }
                                request = drive.files().list();
                                request.setMaxResults(1000);
                                request.setOrderBy("modifiedDate desc");
                                request.setFields(fields);
                                request.setQ(query);
                                request.setPageToken(pageToken);
                                if (sharedDriveId != null)
                                    applySharedDriveContext(request, sharedDriveId);
                                else
                                    applyAllDrivesFlags(request, sharedPref);
                                filelist = request.execute();
                                data = filelist.toString();
                                object = new JSONObject(data);
                                array = object.getJSONArray("items");
                                normalizeSharedDriveItems(array);
                                if (array != null) {
                                    int count = array.length();
                                    try {
                                        for (int i = 0; i < count; i++) {
                                            JSONObject file = array.getJSONObject(i);
                                            if (allowed(file))
                                                ret.put(file);
                                        }
                                    } catch (JSONException e) {
                                        Bravazo.log("", e);
                                    }
                                }
                                if (array != null && (pageToken = filelist.getNextPageToken()) != null) {
                                    try {
                                        Thread.sleep(150);
                                    } catch (Throwable t) {
                                        Bravazo.log("", t);
                                    }
                                    request = drive.files().list();
                                    request.setMaxResults(1000);
                                    request.setOrderBy("modifiedDate desc");
                                    request.setFields(fields);
                                    request.setQ(query);
                                    request.setPageToken(pageToken);
                                    if (sharedDriveId != null)
                                        applySharedDriveContext(request, sharedDriveId);
                                    else
                                        applyAllDrivesFlags(request, sharedPref);
                                    filelist = request.execute();
                                    data = filelist.toString();
                                    object = new JSONObject(data);
                                    array = object.getJSONArray("items");
                                    normalizeSharedDriveItems(array);
                                    if (array != null) {
                                        int count = array.length();
                                        try {
                                            for (int i = 0; i < count; i++) {
                                                JSONObject file = array.getJSONObject(i);
                                                if (allowed(file))
                                                    ret.put(file);
                                            }
                                        } catch (JSONException e) {
                                            Bravazo.log("", e);
                                        }
                                    }
                                    if (array != null && (pageToken = filelist.getNextPageToken()) != null) {
                                        try {
                                            Thread.sleep(150);
                                        } catch (Throwable t) {
                                            Bravazo.log("", t);
                                        }
                                        request = drive.files().list();
                                        request.setMaxResults(1000);
                                        request.setOrderBy("modifiedDate desc");
                                        request.setFields(fields);
                                        request.setQ(query);
                                        request.setPageToken(pageToken);
                                        if (sharedDriveId != null)
                                            applySharedDriveContext(request, sharedDriveId);
                                        else
                                            applyAllDrivesFlags(request, sharedPref);
                                        filelist = request.execute();
                                        data = filelist.toString();
                                        object = new JSONObject(data);
                                        array = object.getJSONArray("items");
                                        normalizeSharedDriveItems(array);
                                        if (array != null) {
                                            int count = array.length();
                                            try {
                                                for (int i = 0; i < count; i++) {
                                                    JSONObject file = array.getJSONObject(i);
                                                    if (allowed(file))
                                                        ret.put(file);
                                                }
                                            } catch (JSONException e) {
                                                Bravazo.log("", e);
                                            }
                                        }
                                        if (array != null && (pageToken = filelist.getNextPageToken()) != null) {
                                            try {
                                                Thread.sleep(150);
                                            } catch (Throwable t) {
                                                Bravazo.log("", t);
                                            }
                                            request = drive.files().list();
                                            request.setMaxResults(1000);
                                            request.setOrderBy("modifiedDate desc");
                                            request.setFields(fields);
                                            request.setQ(query);
                                            request.setPageToken(pageToken);
                                            if (sharedDriveId != null)
                                                applySharedDriveContext(request, sharedDriveId);
                                            else
                                                applyAllDrivesFlags(request, sharedPref);
                                            filelist = request.execute();
                                            data = filelist.toString();
                                            object = new JSONObject(data);
                                            array = object.getJSONArray("items");
                                            normalizeSharedDriveItems(array);
                                            if (array != null) {
                                                int count = array.length();
                                                try {
                                                    for (int i = 0; i < count; i++) {
                                                        JSONObject file = array.getJSONObject(i);
                                                        if (allowed(file))
                                                            ret.put(file);
                                                    }
                                                } catch (JSONException e) {
                                                    Bravazo.log("", e);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The count is logged only when at least a second page was fetched.
                Bravazo.log("returning files count: " + ret.length());
            }

            // Add the user's shared drives to "Explore Shared" when all-drives support is on
            if ((RemoteConfig.bool("force_all_drives") || sharedPref.getBoolean("forceAllDrives", false)) && isInteresting) {
                // Shared drives are appended after the shared-with-me items. They come from a
                // separate API call, and its failures are swallowed inside addSharedDrives.
                addSharedDrives(ret, drive);
            }

            if (ret != null)
                Bravazo.log("Returning " + ret.length() + " files for: " + originalAlbumId);

            return ret;
        } catch (IOException e) {
            Bravazo.log("", e);
            // A "401" in the message is reported as an invalid session, so the caller can handle
            // it differently from a data error.
            if (String.valueOf(e.getMessage()).contains("401"))
                throw new UserException(R.string.error_invalidsession, e);
            else
                throw new UserException(R.string.error_json, e);
        } catch (JSONException e) {
            Bravazo.log("", e);
            throw new UserException(R.string.error_json, e);
        }
    }

    /**
     * Decides whether a listed Drive entry is shown. Folders and shortcuts always pass, whatever
     * the shortcut's target. Other entries need a fileExtension, compared in lower case. Example:
     * "JPG" becomes "jpg" and passes, while an entry with no fileExtension field fails. A null
     * file returns false.
     */
    public static boolean allowed(JSONObject file) {
        if (file != null) {
            String mimeType = file.optString("mimeType");
            if (mimeType.equals("application/vnd.google-apps.folder"))
                return true;
            else if (mimeType.equals("application/vnd.google-apps.shortcut"))
                return true;
            else if (file.has("fileExtension")) {
                String extension = file.optString("fileExtension").toLowerCase();
                if (extension.equals("jpg") || extension.equals("jpeg"))
                    return true;
                if (extension.equals("png"))
                    return true;
                if (extension.equals("gif"))
                    return true;
                if (extension.equals("webp"))
                    return true;
                if (extension.equals("heic"))
                    return true;
                if (extension.equals("avif"))
                    return true;
                // Video support is decided by VideoUtils, so the accepted video extensions are not
                // listed here.
                if (VideoUtils.isSupportedVideo(extension))
                    return true;
                // Camera raw extensions are accepted alongside the common image formats.
                if (extension.equals("nef") || extension.equals("crw") || extension.equals("cr2") || extension.equals("arw") || extension.equals("dng") || extension.equals("orf") || extension.equals("raf") || extension.equals("pef") || extension.equals("srw") || extension.equals("rw2"))
                    return true;
            }
        }
        return false;
    }

    /**
     * Converts one listing entry into a model object. Local entries go through PhotoUtils and
     * become a SnapAlbum when their type is "folder". For Drive entries, non-folder MIME types go
     * through SnapImageOperations with an empty album, returning the first result or null. Folders
     * and shortcuts become SnapAlbums. Any Throwable, including a missing title field, is logged
     * and rethrown as UserException with error_json.
     */
    public static SnapImage fromJSON(Context context, JSONObject object) throws UserException {
        try {
            if (PhotoUtils.isLocal(object)) {
                HashMap<String, Object> tab = PhotoUtils.fromJSON(object);
                if ("folder".equals(tab.get("type"))) {
                    SnapAlbum album = new SnapAlbum();
                    album.m_data = tab;
                    return album;
                } else {
                    SnapImage snapImage = new SnapImage();
                    snapImage.m_data = tab;
                    return snapImage;
                }
            } else {
                String mimeType = object.getString("mimeType");
                if (!mimeType.equals("application/vnd.google-apps.folder") && !mimeType.equals("application/vnd.google-apps.shortcut")) {
                    // SnapImageOperations works on arrays, so the single object is wrapped in a
                    // one-element array.
                    JSONArray array = new JSONArray();
                    array.put(object);
                    List<SnapImage> files = SnapImageOperations.fromJSON(context, new SnapAlbum(), array);
                    if (files.size() > 0)
                        return files.get(0);

                    return null;
                } else {
                    boolean shortcut = false;
                    SnapAlbum album = new SnapAlbum();
                    String id = object.getString("id");
                    album.put("id", id);
                    album.put("type", "folder");
                    // A shortcut counts only if it points at a folder. Its album ID becomes the
                    // target ID, which may already be a composite shared-drive ID after
                    // normalization. Shortcuts without details, or with another target type,
                    // return null.
                    if (mimeType.equals("application/vnd.google-apps.shortcut")) {
                        shortcut = true;
                        if (!object.has("shortcutDetails")) {
                            return null;
                        }
                        JSONObject shortcutDetails = object.getJSONObject("shortcutDetails");
                        if (!shortcutDetails.has("targetMimeType") || !shortcutDetails.getString("targetMimeType").equals("application/vnd.google-apps.folder"))
                            return null;
                        id = shortcutDetails.getString("targetId");
                        album.put("id", id);
                    }
                    if (object.has("title")) {
                        // "title" is preferred and "name" is the fallback; both are URI-decoded.
                        // If neither exists, the cast gives null and startsWith throws, which ends
                        // in the UserException path.
                        album.put("title", Uri.decode(object.getString("title")));
                    } else if (object.has("name")) {
                        album.put("title", Uri.decode(object.getString("name")));
                    }
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    // Titles starting with a dot are hidden unless the "show_dot_files" preference
                    // is on.
                    if (((String) album.get("title")).startsWith(".") && !settings.getBoolean("show_dot_files", false))
                        return null;

                    if (object.has("description"))
                        album.put("description", object.getString("description"));
                    // Entries without modifiedDate borrow createdDate, so sorting by modified date
                    // still has a value.
                    if (object.has("modifiedDate"))
                        album.put("modifiedDate", object.getString("modifiedDate"));
                    else if (object.has("createdDate"))
                        album.put("modifiedDate", object.getString("createdDate"));
                    if (object.has("createdDate"))
                        album.put("createdDate", object.getString("createdDate"));
                    // Shortcut albums are always marked non-editable and flagged as shortcuts,
                    // whatever the source's editable field says.
                    if(shortcut) {
                        album.put("editable", false);
                        album.put("shortcut", true);
                    } else if (object.has("editable")) {
                        album.put("editable", object.getBoolean("editable"));
                    }
                    return album;
                }
            }
        } catch (Throwable e) {
            Bravazo.log("Exception", e);
            throw new UserException(R.string.error_json, e);
        }
    }

    /**
     * Returns a new empty array every time; neither the context nor the account is used.
     */
    public static JSONArray getContacts(Context context, Account account) throws UserException {
        return new JSONArray();
    }

    /**
     * Builds a contact album only when "user_id" is present and not JSON null; otherwise it
     * returns null. "name" fills both title and username, and a missing name raises JSONException,
     * which becomes error_json.
     */
    public static SnapAlbum fromContactJSON(JSONObject object) throws UserException {
        try {
            SnapAlbum album = new SnapAlbum();
            album.put("contact", true);
            if (object.has("user_id") && !object.isNull("user_id")) {
                String id = object.getString("user_id");
                album.put("id", id);
                album.put("title", object.getString("name"));
                album.put("username", object.getString("name"));
            } else {
                return null;
            }
            return album;
        } catch (JSONException e) {
            Log.e(Constants.LOG_TAG, "JSONException", e);
            throw new UserException(R.string.error_json, e);
        }
    }

    /**
     * Reports whether an album is one of the fixed virtual entries. DLNA albums defer to DLNAItem
     * using their DLNA type property. Other albums are checked against six reserved IDs. Example:
     * "MYCOMPUTER" returns true, while "PHOTOS" or "ROOTPHOTOS" return false. A null ID also
     * returns false, because the constant's equals method is the one called.
     */
    public static boolean isOtherAlbum(SnapAlbum album) {
        String id = (String) album.get("id");
        if (PhotoUtils.isDLNA(album.m_data)) {
            return DLNAItem.isOtherAlbum((Long)album.get(PhotoUtils.getPROP_DLNA_TYPE()), id);
        } else {
            if ("CONTACTS".equals(id))
                return true;
            if ("FAVORITES".equals(id))
                return true;
            if ("INTERESTINGNESS".equals(id))
                return true;
            if ("CONTACTLIST".equals(id))
                return true;
            if ("GROUPLIST".equals(id))
                return true;
            if ("MYCOMPUTER".equals(id))
                return true;
            return false;
        }
    }

    /**
     * Builds the virtual all-photos entry with ID "PHOTOS" and sequence 0.
     */
    public static SnapAlbum getFacebookPhotos(Context context) {
        SnapAlbum album = new SnapAlbum();
        album.put("id", "PHOTOS");
        album.put("title", context.getResources().getString(R.string.set_allphotos));
        album.put("sequence", Integer.valueOf(0));

        return album;
    }

    /**
     * Builds the virtual all-videos entry with ID "VIDEOS" and sequence 1.
     */
    public static SnapAlbum getFacebookVideos(Context context) {
        SnapAlbum album = new SnapAlbum();
        album.put("id", "VIDEOS");
        album.put("title", context.getResources().getString(R.string.set_allvideos));
        album.put("sequence", Integer.valueOf(1));

        return album;
    }

    /**
     * Builds the virtual entry whose "MYCOMPUTER" ID get() swaps for the cached Drive folder ID.
     * The title is the same localized string get() searches for.
     */
    public static SnapAlbum getMyComputer(Context context) {
        String title = context.getResources().getString(com.bravazo.sharedlibrary.R.string.my_computer);

        SnapAlbum album = new SnapAlbum();
        album.put("id", "MYCOMPUTER");
        album.put("count", Integer.valueOf(-1));
        album.put("title", title);
        album.put("modified", "9996");
        album.put("sequence", Integer.valueOf(1));
        album.put("path", "/.MYCOMPUTER");

        return album;
    }

    /**
     * Builds the virtual "ROOTPHOTOS" entry with sequence 0 and path "/.ROOTPHOTOS".
     */
    public static SnapAlbum getRootPhotos(Context context) {
        String title = "";
        context.getResources().getString(R.string.set_rootphotos);

        SnapAlbum album = new SnapAlbum();
        album.put("id", "ROOTPHOTOS");
        album.put("count", Integer.valueOf(-1));
        album.put("title", title);
        album.put("modified", "9997");
        album.put("sequence", Integer.valueOf(0));
        album.put("path", "/.ROOTPHOTOS");

        return album;
    }

    /**
     * Builds the entry whose "INTERESTINGNESS" ID makes get() list shared-with-me items, plus
     * shared drives when the all-drives flag is on.
     */
    public static SnapAlbum getSharedAlbum(Context context) {
        String title = context.getResources().getString(R.string.set_exploreshared);

        SnapAlbum album = new SnapAlbum();
        album.put("id", "INTERESTINGNESS");
        album.put("count", Integer.valueOf(-1));
        album.put("title", title);
        album.put("sequence", Integer.valueOf(2));
        album.put("modified", "9998");
        album.put("path", "/.SHARED");

        return album;
    }

    // Encode a shared drive folder ID as "sharedDrive:driveId:itemId"
    private static String encodeSharedDriveId(String driveId, String itemId) {
        // Example: drive "D1" and item "F9" give "sharedDrive:D1:F9". addSharedDrives passes the
        // drive ID twice, giving "sharedDrive:D1:D1".
        return SHARED_DRIVE_PREFIX + driveId + ":" + itemId;
    }

    // Decode "sharedDrive:driveId:itemId" into [driveId, itemId], or null
    private static String[] decodeSharedDriveId(String encodedId) {
        if (encodedId != null && encodedId.startsWith(SHARED_DRIVE_PREFIX)) {
            String remainder = encodedId.substring(SHARED_DRIVE_PREFIX.length());
            // Only the first colon splits the string, so any later colons stay in the item ID.
            int colonIndex = remainder.indexOf(':');
            // Both parts must be non-empty. "sharedDrive:D1:F9" yields ["D1","F9"], while
            // "sharedDrive::F9" and "sharedDrive:D1:" yield null. get() then uses the whole
            // undecoded string as a plain ID.
            if (colonIndex > 0 && colonIndex < remainder.length() - 1) {
                return new String[]{remainder.substring(0, colonIndex), remainder.substring(colonIndex + 1)};
            }
        }
        return null;
    }

    // Apply supportsAllDrives and includeItemsFromAllDrives when all-drives support is enabled
    private static void applyAllDrivesFlags(Drive.Files.List request, SharedPreferences sharedPref) {
        // Both flags are needed so that listings return items stored in shared drives as well as
        // My Drive.
        if (RemoteConfig.bool("force_all_drives") || sharedPref.getBoolean("forceAllDrives", false)) {
            request.setSupportsAllDrives(true);
            request.setIncludeItemsFromAllDrives(true);
        }
    }

    // Apply shared drive context for listing contents inside a shared drive
    private static void applySharedDriveContext(Drive.Files.List request, String sharedDriveId) {
        if (sharedDriveId != null) {
            // corpora "drive" together with driveId limits results to one shared drive, and the
            // Drive API requires both all-drives flags when driveId is set.
            request.setCorpora("drive");
            request.setDriveId(sharedDriveId);
            request.setSupportsAllDrives(true);
            request.setIncludeItemsFromAllDrives(true);
        }
    }

    // Encode the IDs of folders and folder shortcuts that carry a driveId
    private static void normalizeSharedDriveItems(JSONArray items) {
        // Items are changed in place. Entries without a driveId, such as My Drive items, are left
        // untouched.
        if (items == null)
            return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null)
                continue;
            String driveId = item.optString("driveId", null);
            if (driveId == null || driveId.length() == 0)
                continue;
            String mimeType = item.optString("mimeType");
            if ("application/vnd.google-apps.folder".equals(mimeType)) {
                String itemId = item.optString("id", null);
                // The prefix check keeps this idempotent when the same array is normalized twice.
                if (itemId != null && itemId.length() > 0 && !itemId.startsWith(SHARED_DRIVE_PREFIX)) {
                    try {
                        item.put("id", encodeSharedDriveId(driveId, itemId));
                    } catch (JSONException e) {
                        Bravazo.log("", e);
                    }
                }
            } else if ("application/vnd.google-apps.shortcut".equals(mimeType)) {
                JSONObject shortcutDetails = item.optJSONObject("shortcutDetails");
                if (shortcutDetails != null && "application/vnd.google-apps.folder".equals(shortcutDetails.optString("targetMimeType"))) {
                    String targetId = shortcutDetails.optString("targetId", null);
                    if (targetId != null && targetId.length() > 0 && !targetId.startsWith(SHARED_DRIVE_PREFIX)) {
                        try {
                            shortcutDetails.put("targetId", encodeSharedDriveId(driveId, targetId));
                        } catch (JSONException e) {
                            Bravazo.log("", e);
                        }
                    }
                }
            }
        }
    }

    // Add items from the drives API (for forceAllDrives support)
    private static void addSharedDrives(JSONArray items, Drive drive) {
        // Pages through the user's shared drives 100 at a time, starting with a null token, until
        // no next token is returned. Hidden drives are skipped. Any failure is logged and stops
        // paging, while the drives already appended stay in items.
        if (items == null)
            return;
        String nextPageToken = null;
        try {
            do {
                Drive.Drives.List request = drive.drives().list();
                request.setMaxResults(100);
                request.setPageToken(nextPageToken);
                request.setFields("items(id,name,createdDate,hidden),nextPageToken");
                DriveList driveList = request.execute();
                if (driveList.getItems() != null) {
                    for (com.google.api.services.drive.model.Drive sharedDrive : driveList.getItems()) {
                        if (sharedDrive.getHidden() != null && sharedDrive.getHidden())
                            continue;
                        JSONObject item = new JSONObject();
                        // A shared drive's ID is also the ID of its top-level folder. Encoding it
                        // as both parts makes get() list "'D1' in parents" scoped to drive D1.
                        item.put("id", encodeSharedDriveId(sharedDrive.getId(), sharedDrive.getId()));
                        item.put("mimeType", "application/vnd.google-apps.folder");
                        item.put("title", sharedDrive.getName());
                        item.put("editable", false);
                        item.put("sharedDrive", true);
                        if (sharedDrive.getCreatedDate() != null) {
                            // The creation time is the only date requested, so it fills both date
                            // fields that fromJSON reads.
                            String dateStr = sharedDrive.getCreatedDate().toStringRfc3339();
                            item.put("createdDate", dateStr);
                            item.put("modifiedDate", dateStr);
                        }
                        items.put(item);
                    }
                }
                nextPageToken = driveList.getNextPageToken();
            } while (nextPageToken != null);
        } catch (Throwable t) {
            Bravazo.log("", t);
        }
    }
}
