/*
 * Walks the given albums and their subfolders on a background thread and collects every album that
 * directly holds at least one non-folder item into m_slideshowAlbums. On the UI thread it then
 * stores those albums through GalleryActivity.storeSlideshowAlbums. After that it either rebuilds
 * the gallery adapter (refresh) or launches GalleryActivity as a multi-album slideshow.
 * inspectAlbum recursion fills m_slideshowAlbums and mException, and onPostExecute reads both
 * after doInBackground has finished. A caught exception turns the UI step into error handling
 * instead of a launch.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapAlbumOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class StartSlideshowTask extends AsyncTask<Object, Void, Object> {
    /**
     * Set to false once background inspection ends, whether it succeeded or threw; nothing in this
     * class sets it to true.
     */
    public static boolean m_active;
    private Context m_activity = null;
    private Bravazo m_bravazo = null;
    private List<SnapAlbum> m_albums = null;
    /**
     * Albums found to hold non-folder items, filled during recursion and turned into the slideshow
     * array in onPostExecute.
     */
    private List<SnapAlbum> m_slideshowAlbums = new ArrayList<SnapAlbum>();
    private boolean m_refresh = false;
    /**
     * Last failure seen while inspecting; when non-null, onPostExecute shows an error or falls
     * back instead of starting the slideshow.
     */
    private Throwable mException = null;
    private boolean mDream = false;
    public long mStartTime = 0;
    /**
     * The defaults 5 and 2 are replaced by remote config values in the four-argument constructor,
     * which every other constructor reaches.
     */
    public long mMaxEmptyPeers = 5;
    public long mMaxEmptyDepth = 2;
    private List<Integer> mLastPositions;
    public boolean mIgnoreOtherCheck = false;

    public StartSlideshowTask(Context activity, Bravazo bravazo, List<SnapAlbum> albums, boolean ignoreOtherCheck) {
        m_activity = activity;
        m_bravazo = bravazo;
        m_albums = albums;

        mIgnoreOtherCheck = ignoreOtherCheck;
        mMaxEmptyPeers = RemoteConfig.number("slideshow_empty_peers");
        mMaxEmptyDepth = RemoteConfig.number("slideshow_empty_depth");
    }

    public StartSlideshowTask(Context activity, Bravazo bravazo, List<SnapAlbum> albums) {
        this(activity, bravazo, albums, false);
    }
    /**
     * Chains with no saved positions and ignoreOtherCheck false, then sets mDream, which makes
     * onPostExecute store the albums but neither rebuild the adapter nor launch an activity.
     */
    public StartSlideshowTask(Context activity, Bravazo bravazo, List<SnapAlbum> albums, boolean refresh, boolean dream) {
        this(activity, bravazo, albums, refresh, null, false);
        mDream = dream;
    }

    /**
     * Chains through the three-argument constructor so the remote config limits are loaded, then
     * overwrites the refresh flag and ignoreOtherCheck with the caller's values.
     */
    public StartSlideshowTask(Context activity, Bravazo bravazo, List<SnapAlbum> albums, boolean refresh, List<Integer> lastPositions, boolean ignoreOtherCheck) {
        this(activity, bravazo, albums);
        m_refresh = refresh;
        mLastPositions = lastPositions;
        mIgnoreOtherCheck = ignoreOtherCheck;
    }

    @Override
    public Object doInBackground(Object... params) {
        try {
            mStartTime = System.currentTimeMillis();
            long count = 0;
            // Each top-level album starts at level 0; count totals the non-folder items across all
            // trees. A rethrown exception ends the loop early and is only logged below.
            for (SnapAlbum album : m_albums) {
                count += inspectAlbum(album, 0);
            }
            long endTime = System.currentTimeMillis();
            Bravazo.log("Brian - time to inspect albums: " + (endTime - mStartTime) + " for images: " + count);
        } catch (Throwable e) {
            Bravazo.log("", e);
        }
        // Cleared on both the success and the failure path, since the catch above swallows
        // everything.
        m_active = false;
        return null;
    }
    private int inspectAlbum(SnapAlbum album, int level) throws Throwable {
        // Depth cap from remote config; with a cap of 3, levels 0 to 3 are inspected and level 4
        // returns 0.
        if (level > RemoteConfig.number("max_slideshow_depth"))
            return 0;
        int count = 0;
        int folderCount = 0;
        int subCount = 0;
        try {
            // Remote albums are always inspected, and local ones only when their type is "folder";
            // anything else contributes 0.
            if (!PhotoUtils.isLocal(album.m_data) || "folder".equals((String) album.get("type"))) {
                if (mIgnoreOtherCheck || !SnapAlbumOperations.isOtherAlbum(album)) {
                    List<SnapImage> images = m_bravazo.getImages(m_activity, album, 0, m_refresh, null, m_refresh, true);
                    // A root album (id "root", an id containing "_root", or "/") that yields no
                    // images falls back to the root image list.
                    if ((images == null || images.size() == 0) && (("root".equals(album.get("id"))) || album.get("id") != null && album.get("id").toString().contains("_root") || "/".equals(album.get("id")))) {
                        SnapImage[] rootimages = m_bravazo.getRootImages(m_activity, 0, true);
                        if (rootimages != null)
                            images = Arrays.asList(rootimages);
                    }
                    if (images != null) {
                        for (SnapImage image : images) {
                            // A folder entry becomes a child album sharing the entry's m_data and
                            // titled with its name, and is inspected one level deeper.
                            if ("folder".equals((String) image.get("type"))) {
                                folderCount++;
                                SnapAlbum child = new SnapAlbum();
                                child.m_data = image.m_data;
                                child.put("title", image.get("name"));
                                subCount += inspectAlbum(child, level + 1);
                            } else {
                                count++;
                            }
                            // Stop descending when deep folders keep holding only empty subfolders
                            if (folderCount >= mMaxEmptyPeers && count == 0 && subCount == 0 && level >= mMaxEmptyDepth) {
                                Bravazo.log("Empty peers for " + album.get("title"));
                                break;
                            }
                        }
                        // Only albums with direct items are added, tagged with their item and
                        // folder counts; the contains check prevents adding the same album twice.
                        if ((count) > 0) {
                            album.put("sphotos", count);
                            album.put("sfolders", folderCount);
                            if (!m_slideshowAlbums.contains(album))
                                m_slideshowAlbums.add(album);
                        }
                        // Returns direct plus descendant item counts, so a folder holding only
                        // subfolders still reports its subtree's items without being added itself.
                        return count + subCount;
                    }
                }
            }
        } catch (Throwable e) {
            // In NFOLIO builds stopSlideshowException decides whether to rethrow and abort the
            // whole walk; otherwise this album counts as 0 and its siblings are still inspected.
            mException = e;
            Bravazo.log("", e);
            if (Constants.NFOLIO) {
                if (PhotoUtils.stopSlideshowException(m_activity, e))
                    throw mException;
            }
        }
        return 0;
    }
    @Override
    public void onPostExecute(Object result) {
        try {
            // Progress is stopped only for the initial run, not for a refresh.
            if (!m_refresh && (m_activity instanceof IProgress)) {
                ((IProgress)m_activity).stopProgress();
            }
            if (mException != null) {
                // Outside NFOLIO, or during a refresh, an error falls back to doLastConfig;
                // otherwise a dialog explains the failure.
                if (!Constants.NFOLIO || m_refresh) {
                    if (m_activity instanceof GalleryActivity)
                        ((GalleryActivity) m_activity).doLastConfig();
                } else {
                    String message = PhotoUtils.exceptionMessage(m_activity, mException, null);
                    if (message != null) {
                        SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), m_activity.getResources().getString(com.bravazo.sharedlibrary.R.string.unable_to_load_photos, message));
                    } else {
                        if (mException instanceof UserException)
                            Constants.showOKDialog(m_activity, R.string.dialog_error, ((UserException) mException).getResourceText());
                    }
                }
            } else {
                int albumCount = m_slideshowAlbums.size();
                SnapAlbum[] albums = new SnapAlbum[albumCount];
                m_slideshowAlbums.toArray(albums);
                SnapAlbum[] aalbums = new SnapAlbum[0];
                // A refresh that finds nothing returns before storing, keeping the current
                // gallery; the finally block still clears the refreshing flag.
                if (m_refresh && albumCount == 0) {
                    Bravazo.log("Exiting StartSlideshowTask - no albums");
                    return;
                }
                // When m_albums is null, an empty source array is stored.
                if (m_albums != null) {
                    aalbums = new SnapAlbum[m_albums.size()];
                    m_albums.toArray(aalbums);
                }
                GalleryActivity.storeSlideshowAlbums(m_activity, albums, aalbums);
                // Captures the current picture before the adapter below is replaced.
                if (m_refresh && mLastPositions != null && ((GalleryActivity) m_activity).getGallery().getAdapter() != null) {
                    ((GalleryActivity) m_activity).captureAndShowBitmap();
                }

                if (!mDream) {
                    if (m_refresh) {
                        try {
                            if (m_activity instanceof GalleryActivity) {
                                // The selection is read before the adapter swap and restored only
                                // if it is still within the new adapter's count.
                                int lastPosition = ((GalleryActivity) m_activity).getGallery().getSelectedItemPosition();
                                ((GalleryActivity) m_activity).getGallery().setAdapter(new SlideshowGalleryPagerAdapter((GalleryActivity) m_activity, albums, mLastPositions));
                                ((GalleryActivity) m_activity).getGallery().getAdapter().notifyDataSetChanged();
                                if (lastPosition < ((GalleryActivity) m_activity).getGallery().getAdapter().getCount())
                                    ((GalleryActivity) m_activity).getGallery().setSelection(lastPosition);
                            }
                        } catch (Throwable e) {
                            Bravazo.log("", e);
                        }
                    } else {
                        // Launches the gallery with a synthetic album whose id is "slideshow",
                        // starting at the first item.
                        SnapAlbum album = new SnapAlbum();
                        album.put("id", "slideshow");
                        Intent intent = new Intent();
                        intent.setClass(m_activity, GalleryActivity.class);
                        intent.putExtra("album", album);
                        intent.putExtra("selection", 0);
                        intent.putExtra("multiSlideshow", true);
                        // getBooleanExtra defaults to true, so a GalleryActivity started without a
                        // "daydream" extra counts as a dream.
                        boolean isDream = m_activity instanceof GalleryActivity && (((GalleryActivity) m_activity).getIntent().getBooleanExtra("daydream", true));
                        // A non-dream Activity starts the gallery for result with request code
                        // 202. A plain Context needs FLAG_ACTIVITY_NEW_TASK, and a dream also
                        // clears the task and asks the gallery to finish.
                        if (!isDream && m_activity instanceof Activity) {
                            ((Activity) m_activity).startActivityForResult(intent, 202);
                        } else {
                            if (isDream) {
                                intent.putExtra("finish", true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            } else {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            m_activity.startActivity(intent);
                        }
                    }
                }
            }
        } finally {
            // Runs on every path, including the early return above.
            if (m_activity instanceof GalleryActivity)
                ((GalleryActivity) m_activity).mSlideshowRefreshing = false;
        }
    }

}
