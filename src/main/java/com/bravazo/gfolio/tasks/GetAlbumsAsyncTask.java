/*
 * Loads the album list, or a contact's albums, off the main thread and installs it in
 * SelectAlbumActivity's list. Two constructors start a foreground load that shows progress, one of
 * them optionally reusing the current adapter; the third starts a quiet background refresh that
 * carries the array already on screen. After a foreground load, onPostExecute reports errors,
 * fills the list, may launch that background refresh with the new array, and starts SyncService
 * after a short delay. The background refresh compares its result with the carried array and
 * replaces the adapter's albums only when they differ.
 */
package com.bravazo.gfolio.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.SyncService;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.IAPActivity;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RefreshUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;

/** @noinspection deprecation*/
public class GetAlbumsAsyncTask extends AsyncTask<Object, Void, SnapImage[]>
{
    private SelectAlbumActivity m_activity = null;
    private int mType = LocalTabHelper.TYPE_SERVICE;
    private boolean m_refresh = false;
    private boolean m_invalidate = false;
    private UserException m_exception = null;
    /**
     * Non-null only for a background refresh; it selects the comparison branch in onPostExecute.
     */
    SnapImage[] m_existing = null;

    public GetAlbumsAsyncTask(final SelectAlbumActivity activity, final boolean refresh, final int type)
    {
        this(activity, refresh, false, type);
    }

    public GetAlbumsAsyncTask(final SelectAlbumActivity activity, final boolean refresh, final boolean invalidate, final int type)
    {
        m_activity = activity;
        m_refresh = refresh;
        m_invalidate = invalidate;
        // Only the foreground constructors turn the progress indicator on, though onPostExecute
        // stops progress for every run.
        activity.setProgressBarIndeterminateVisibility(true);
        mType = type;
    }

    public GetAlbumsAsyncTask(final SelectAlbumActivity activity, final SnapImage[] existing, final int type)
    {
        m_activity = activity;
        m_refresh = true;
        m_existing = existing;
        mType = type;
        Bravazo.log("Doing background album refresh...");
    }

    @Override
    protected SnapImage[] doInBackground(Object... params)
    {
        SnapImage[] images = null;
        // License data is sent on every run until the "reported_support_code" preference is true,
        // before the albums are loaded.
        boolean sendData = PreferenceManager.getDefaultSharedPreferences(m_activity).getBoolean("reported_support_code", false);
        if (!sendData)
            IAPActivity.sendLicenseData(m_activity);
        try
        {
            // With a contact album set, that contact's albums are loaded by its id; otherwise the
            // top-level albums for mType. m_refresh is passed to both.
            if (m_activity.getContactAlbum() != null)
                images = m_activity.getBravazo().getContactAlbums(m_activity, (String)m_activity.getContactAlbum().get("id"), m_refresh);
            else
                images = m_activity.getBravazo().getAlbums(m_activity, 0, m_refresh, mType);
        }
        catch(UserException e)
        {
            Bravazo.log("Exception while loading albums: ", e);
            // A UserException is kept as is; any other throwable is wrapped with the generic error
            // resource and keeps the original as its cause for the dialog text.
            m_exception = e;
        }
        catch (Throwable e)
        {
            Bravazo.log("Exception happend during getAlbumsAsyncTask", e);
            m_exception = new UserException(R.string.error_unexpected);
            m_exception.initCause(e);
        }
        return (images);
    }

    protected void onPostExecute(SnapImage[] images)
    {
        m_activity.stopProgress();
        
        // Background-refresh result that loaded without error. A failed background refresh falls
        // through to the final branch and is only logged.
        if (images != null && m_exception == null && m_existing != null)
        {
            try
            {
                Bravazo.log("Finishing background album refresh...");
                // Any of our folders are not the same as existing?
                boolean refresh = false;
                // Arrays differ if their lengths differ or any position has two non-null, unequal
                // ids; e.g. existing [a,b] and new [b,a] differ at index 0, while a null id at a
                // position counts as a match.
                if (images.length != m_existing.length)
                    refresh = true;
                else
                {
                    for (int i = 0, nSize = images.length; i < nSize; ++i)
                    {
                        String newFolderId = (String)images[i].get("id");
                        String oldFolderId = (String)m_existing[i].get("id");
                        if (newFolderId != null && oldFolderId != null && !newFolderId.equals(oldFolderId))
                        {
                            refresh = true;
                            break;
                        }
                    }
                }
                if (refresh)
                {
                    // The activity may have closed while the refresh ran; then nothing is touched.
                    if (m_activity.isFinishing() || m_activity.isDestroyed())
                        return;
                    Bravazo.log("Background album refresh found differences...");
                    if (m_activity.getListAdapter() != null)
                    {
                        AlbumListAdapter adapter = (AlbumListAdapter)m_activity.getListAdapter();
                        if (adapter != null)
                        {
                            adapter.setAlbums(images);
                            adapter.notifyDataSetChanged();
                        }
                        // The empty-folder view is hidden when the new list has items; it is not
                        // shown again here for an empty list.
                        if (images.length > 0)
                            m_activity.findViewById(R.id.emptyfolder).setVisibility(View.GONE);
                    }
                }
            }
            catch(Throwable t)
            {
                Bravazo.log("", t);
            }
            // Returns even when nothing differed, so the foreground steps below never run for a
            // background refresh.
            return;
        }

        if (m_existing == null)
        {
            // Failure with an error: the message comes from PhotoUtils if it gives one, otherwise
            // from the cause's localized message, plain message or toString, in that order.
            if (images == null && m_exception != null)
            {
                m_activity.foundNothing = true;
                Constants.checkInvalidGrant(m_activity, m_exception);
                String exceptionMessage = PhotoUtils.exceptionMessage(m_activity, m_exception, null);
                if (exceptionMessage != null)
                {
                    SharedConstants.okDialog(m_activity, m_activity.getResources().getString(R.string.dialog_error), m_activity.getResources().getString(com.bravazo.sharedlibrary.R.string.unable_to_load_photos, exceptionMessage));
                    return;
                }
                String message = null;
                if (m_exception.getCause() != null)
                {
                    message = m_exception.getCause().getLocalizedMessage();
                    if (message == null)
                    {
                        message = m_exception.getCause().getMessage();
                        if (message == null)
                            message = m_exception.getCause().toString();
                    }
                }
                Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), message);
                return;
            }
            if (images == null)
            {
                Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_unexpected);
                return;
            }
            // With invalidate set, the existing adapter is reused; it is notified when setAlbums
            // returns false or the tab is the local one.
            if (m_invalidate && m_activity.getListAdapter() != null)
            {
                AlbumListAdapter adapter = (AlbumListAdapter)m_activity.getListAdapter();
                if (adapter != null)
                {
                    if (!adapter.setAlbums(images) || (mType == LocalTabHelper.TYPE_LOCAL))
                        adapter.notifyDataSetChanged();
                }
            }
            else	
                m_activity.setListAdapter(new AlbumListAdapter(m_activity, m_activity.getBravazo(), images));

            Bravazo.log("Brian - should background: " + RefreshUtils.shouldBackgroundRefresh(m_activity, LocalTabHelper.refreshVariable(m_activity, mType), images.length) + " max: " + RemoteConfig.number("refresh_max_items"));
            // A background refresh starts only when connected and RefreshUtils approves for this
            // tab's refresh variable and the item count; doingBackgroundRefresh records it before
            // the new task gets the current images as its existing array.
            if (SDKHelper.isConnected(m_activity) && RefreshUtils.shouldBackgroundRefresh(m_activity, LocalTabHelper.refreshVariable(m_activity, mType), images.length))
            {
                RefreshUtils.doingBackgroundRefresh(m_activity, LocalTabHelper.refreshVariable(m_activity, mType));
                new GetAlbumsAsyncTask(m_activity, images, mType).execute();
            }
            // start the sync service shortly after the albums are loaded
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Runs 250 ms after the albums are shown; any failure to start the service
                        // is ignored.
                        Intent serviceIntent = new Intent();
                        serviceIntent.setClass(m_activity, SyncService.class);
                        m_activity.startService(serviceIntent);
                    }
                    catch (Throwable t)
                    {
                    }
                }

            }, 250);
            // Starting folders are looked up only for the service tab.
            if (mType == LocalTabHelper.TYPE_SERVICE)
                m_activity.findStartingFolders(images);
            m_activity.checkDialog();
            SDKHelper.invalidateOptionsMenu(m_activity);
        }
        else if (m_exception != null)
            Bravazo.log("", m_exception);
    }
}
