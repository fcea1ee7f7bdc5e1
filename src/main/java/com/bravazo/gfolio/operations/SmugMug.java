package com.bravazo.gfolio.operations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.data.SmugAlbum;
import com.bravazo.gfolio.data.SmugComment;
import com.bravazo.gfolio.data.SmugEXIF;
import com.bravazo.gfolio.data.SmugImage;
import com.bravazo.gfolio.data.SmugStatistics;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.http.HttpHelpers;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.storage.ImageCache;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmugMug
{
    public static final String CONTACT_IMAGES = "CONTACT_IMAGES";
    /**
     * Name of the private file holding the gzip-compressed album JSON array; the constructor reads
     * it and getAlbums rewrites it after every fetch.
     */
    public static final String FILE_ALBUMS = "ALBUMS";
    /**
     * Prefix only; getContactAlbums appends the contact's user id, so each contact gets its own
     * cache file.
     */
    public static final String FILE_CONTACTALBUMS = "CONTACT_";
    /**
     * Name of the gzip-compressed contact list file, and also the selector that makes
     * getRandomThumbnailFilename pick a contact icon.
     */
    public static final String FILE_CONTACTS = "CONTACTLIST";
    /**
     * Used here only as a selector in getRandomThumbnailFilename, which then picks a group icon.
     */
    public static final String FILE_GROUPS = "GROUPLIST";
    /**
     * Prefix for per-album listing files, built as FILE_IMAGES + "_" + albumId by getImages and
     * ensureSpace; the files' modification times double as last-used stamps.
     */
    public static final String FILE_IMAGES = "IMAGES";
    public static final String GROUP_IMAGES = "GROUP_IMAGES";

    /**
     * Replaced by getInstance whenever the requested account compares unequal to the current one,
     * which discards all cached listings and bitmaps of the previous account.
     */
    private static SmugMug INSTANCE = null;
    
    private Account m_account = null;
    private Context m_context = null;
    
    /**
     * Parsed album array; stays null until the constructor loads the cache file or getAlbums
     * fetches, and getAlbums treats null as "must fetch".
     */
    private JSONArray m_albums = null;
    /**
     * Maps album id to a soft reference to the full, unfiltered image list, so the collector may
     * drop lists under memory pressure; getImages then falls back to the listing file.
     */
    private HashMap<String, SoftReference<List<SmugImage>>> m_images = new HashMap<String, SoftReference<List<SmugImage>>>();
    /**
     * Bitmap cache that getImage keys by the absolute path of the image file.
     */
    public ImageCache m_bitmaps = new ImageCache();
    /**
     * The third constructor argument true makes this an access-ordered map, so each get moves an
     * entry to the end; with the override below, the 76th put evicts the least recently used entry
     * and the map holds at most 75 bitmaps.
     */
    public LinkedHashMap <String, Bitmap> m_albumBitmaps = new LinkedHashMap <String, Bitmap> ( 100, .75F, true ) 
    {
        protected boolean removeEldestEntry ( Map.Entry<String, Bitmap> eldest )
        {
            return size () > 75;
        }
       
    };

    /**
     * Character threshold of 98304; once the buffer is longer than this, it is replaced wholesale
     * by an empty builder before the next append, so earlier lines are dropped together rather
     * than trimmed.
     */
    final private static int	LOG_SIZE			= 96 * 1024;
    /**
     * Static, so one buffer is shared by every instance and both log overloads.
     */
    public static StringBuilder m_logBuilder =  new StringBuilder();
    
    static final Rect rect50 = new Rect(0, 0, 50, 50);
    static final RectF rectF50 = new RectF(rect50);
    static final int color=0xFF424242;
    
    /**
     * Strong reference to the unfiltered list from the last getImages call; it keeps that one list
     * reachable even after its soft reference in m_images would otherwise be cleared.
     */
    private List<SmugImage> m_lastUsed = null;

    
    /**
     * Drops every soft reference, so the next getImages without refresh rereads the listing files;
     * files on disk and m_lastUsed are left alone.
     */
    public void clearImageListCache()
    {
    	m_images = new HashMap<String, SoftReference<List<SmugImage>>>();
    }
    
    /**
     * Resets both bitmap caches; the album map is rebuilt with the same access order and 75-entry
     * limit, and any Throwable is swallowed so cleanup never fails its caller.
     */
    public void cleanup()
    {
    	try
    	{
    		m_albumBitmaps = new LinkedHashMap <String, Bitmap> ( 100, .75F, true ) 
            {
                protected boolean removeEldestEntry ( Map.Entry<String, Bitmap> eldest )
                {
                    return size () > 75;
                }
               
            };
    		this.m_bitmaps.clear();
    	}
    	catch (Throwable t)
    	{
    		
    	}
    }
    
    /**
     * Writes nothing unless DEBUG is set; with DEBUG_EMAIL also set, the line goes to logcat and,
     * stamped with the current date, into the shared buffer.
     */
    public static void log(String logline)
    {
    	try
    	{
    		if (Constants.DEBUG)
    		{
    			if (Constants.DEBUG_EMAIL)
    			{
		    		// The size check runs before the append, so the buffer can exceed LOG_SIZE by
		    		// one line before it is cleared on the next call.
		    		if (SmugMug.m_logBuilder.length() > LOG_SIZE)
		    			SmugMug.m_logBuilder= new StringBuilder();
		    		Log.i("gfolio", logline);
		    		SmugMug.m_logBuilder.append(new Date() + " " + logline + "\n");
    			}
    			else
    				Log.i("gfolio", logline);
    		}
    	}
    	catch (Throwable t)
    	{
    		
    	}
    }
    
    /**
     * Tests DEBUG_EMAIL before DEBUG, the reverse of the one-argument overload: both set appends
     * the line plus stack trace to the buffer, DEBUG_EMAIL alone logs to logcat only, and
     * DEBUG_EMAIL unset writes nothing.
     */
    public static void log(String logline, Throwable t)
    {
    	try
    	{
    		if (Constants.DEBUG_EMAIL)
    		{
	    		if (Constants.DEBUG)
	    		{
		    		if (SmugMug.m_logBuilder.length() > LOG_SIZE)
		    			SmugMug.m_logBuilder= new StringBuilder();
		    		Log.i("gfolio", logline, t);
		    		// Renders the stack trace into a string so it can be stored in the buffer
		    		// alongside the message.
		    		StringWriter sw = new StringWriter();
		    		PrintWriter pw = new PrintWriter(sw);
		    		t.printStackTrace(pw);
		    		SmugMug.m_logBuilder.append(new Date() + " " + logline + "\n" + sw.toString() + "\n");
	    		}
	    		else
	    			Log.i("gfolio", logline, t);
    		}
    	}
    	catch (Throwable t2)
    	{
    		
    	}
    }
    
    
    /**
     * Package-private; callers obtain instances through getInstance. Loads the cached album array
     * so getAlbums can answer without a network call.
     */
    SmugMug( Context context, Account account )
    {
        this.m_account = account;
        this.m_context = context;

        FileInputStream fis = null;
        GZIPInputStream gzip = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        ByteArrayOutputStream baos = null;
        try
        {
            //try to read in a file if one exists.
            long start = System.currentTimeMillis();
            // On first run no file exists and openFileInput throws FileNotFoundException, which
            // leaves m_albums null so getAlbums fetches.
            fis = SDKHelper.openFileInput( this.m_context, FILE_ALBUMS );
            // The file is gzip-compressed; it is inflated and copied in 4096-byte chunks into a
            // byte array before parsing.
            bis = new BufferedInputStream( gzip = new GZIPInputStream( fis ), 8192 );
            byte[] b = new byte[4096];
            int n;
            baos = new ByteArrayOutputStream();
            bos = new BufferedOutputStream( baos, 8192 );
            while ( ( n = bis.read( b ) ) != -1 )
                bos.write( b, 0, n );
            bos.flush();
            long partial = System.currentTimeMillis();
            // Decodes with the platform default charset, matching the plain getBytes() used when
            // getAlbums writes the file.
            String sl = baos.toString();
            m_albums = new JSONArray(sl);
            long end = System.currentTimeMillis();
            Log.i("gfolio", "album file loaded. " + (partial-start) + "ms to read file. " + (end-partial) + "ms to parse it.  Total: " + (end-start));
            bis.close();
            bis = null;
            fis.close();
            fis = null;
            bos.close();
            bos = null;
            baos.close();
            baos = null;
        }
        catch ( FileNotFoundException e )
        {
            //It's ok, we just don't have album file yet
        }
        catch ( Throwable e )
        {
            e.printStackTrace();
            SDKHelper.deleteFile( m_context, FILE_ALBUMS );
        }
    }

    
    public void setOwner(String owner)
    {
    	this.m_owner = owner;
    }
    
    /**
     * Empty by default; set and read only through setOwner and getOwner.
     */
    private String m_owner = "";
    
    public String getOwner()
    {
    	return this.m_owner;
    }
    
    /**
     * Not synchronized. A new instance is built only when none exists or the stored account's
     * compareTo against the argument is nonzero, so repeated calls for the same account share
     * cached state.
     */
    public static SmugMug getInstance(Context context, Account account)
    {
        if (SmugMug.INSTANCE == null || SmugMug.INSTANCE.getAccount().compareTo(account) != 0)
        {
            SmugMug.INSTANCE = new SmugMug(context, account);
        }
        return SmugMug.INSTANCE;
    }

    public Account getAccount()
    {
        return this.m_account;
    }

    /**
     * Same as the five-argument form with fromSettings true, so the alphaSort preference is
     * honoured.
     */
    public SmugAlbum[] getAlbums(Context context, int index, boolean refresh) throws UserException
    {
    	return getAlbums(context, index, refresh, true);
    }
    
    /**
     * Returns the album list, fetching when nothing is loaded or refresh is true, then filters
     * hidden albums, optionally prepends the shared-photos entry and optionally sorts. index is
     * not used in this overload's code.
     */
    public SmugAlbum[] getAlbums(Context context, int index, boolean refresh, boolean fromSettings) throws UserException
    {  
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( context );
		// The starting folder preference, default "/", is passed as the root for the album fetch.
		String folder = settings.getString("startingLocation", "/");
		
        if (m_albums == null || refresh)
        {
            try
            {
                // Logs in before fetching; an invalid-session failure is still possible and is
                // handled by the catch below.
                SmugBasicOperations.login( context, this.m_account );
                m_albums = SmugAlbumOperations.get( context, this.m_account, folder);
                try
                {
                	// Write failures are only logged, so the freshly fetched m_albums is still
                	// used for this call even if the cache file is missing.
                	FileOutputStream fos = SDKHelper.openFileOutput( m_context, FILE_ALBUMS, Context.MODE_PRIVATE );
                	BufferedOutputStream bos = new BufferedOutputStream( new GZIPOutputStream(fos), 8192 );
                    bos.write( m_albums.toString().getBytes() );
                    bos.flush();
                    fos.flush();
                    bos.close();
                    fos.close();
                }
                catch ( FileNotFoundException e )
                {
                    Log.e( "gfolio", "FileNotFound while writing albums file?", e );
                }
                catch ( Throwable e )
                {
                    Log.e( "gfolio", "Problem while writing albums file?", e );
                }
            }
            catch ( UserException e )
            {
                // Only an invalid-session error gets one more login and fetch; a failure on that
                // retry, or any other UserException, propagates to the caller.
                if (e.getResourceText() == R.string.error_invalidsession)
                {
                    SmugBasicOperations.login( context, this.m_account );
                    m_albums = SmugAlbumOperations.get( context, this.m_account, folder);
                    try
                    {
                    	FileOutputStream fos = SDKHelper.openFileOutput( m_context, FILE_ALBUMS, Context.MODE_PRIVATE );
                    	BufferedOutputStream bos = new BufferedOutputStream( new GZIPOutputStream(fos), 8192 );
                        bos.write( m_albums.toString().getBytes() );
                        bos.flush();
                        fos.flush();
                        bos.close();
                        fos.close();
                    }
                    catch ( FileNotFoundException e2 )
                    {
                        Log.e( "gfolio", "FileNotFound while writing albums file?", e2 );
                    }
                    catch ( Throwable e2 )
                    {
                        Log.e( "gfolio", "Problem while writing albums file?", e2 );
                    }
                }
                else
                {
                    throw e;
                }
            }
        }

        SmugAlbum[] ret = null;
        try
        {
        	List<SmugAlbum> sm = new ArrayList<SmugAlbum>();
			// Hiding defaults to on; an album is skipped when the boolean preference "a" + its id
			// is true. For example, id 42 is hidden by "a42" = true.
			boolean hideAlbums = settings.getBoolean("hideAlbums", true);
            for (int i = 0; i < m_albums.length(); i++)
            {
            	SmugAlbum sa = SmugAlbumOperations.fromJSON(m_albums.getJSONObject(i));
            	if (sa != null)
            	{
            		String albumId = (String) sa.get("id");
            		boolean skipAlbum = false;
					if (hideAlbums && settings.getBoolean("a" + albumId, false))
						skipAlbum = true;
					if (!skipAlbum)
						sm.add(sa);
            	}
            }
        	// Inserted at index 0 so the shared-photos entry leads the list unless the
        	// alphabetical sort below reorders it.
        	if (settings.getBoolean("exploreShared", true))
        	{
        		SmugAlbum sa = SmugAlbumOperations.getShared(context);
    			sm.add(0, sa); // always add explore shared photos
        	}
        	ret = new SmugAlbum[sm.size()];
        	sm.toArray(ret);
        }
        catch (JSONException e)
        {
            Log.e( "gfolio", "Problem getting JSON album?", e );
        }
        boolean alpha = settings.getBoolean("alphaSort", false);
        // fromSettings false skips the alphabetical sort, leaving server order with the shared
        // entry first.
        if (fromSettings && alpha)
        {
            List<SmugAlbum> list = new ArrayList<SmugAlbum>(Arrays.asList(ret));
            Collections.sort(list);
            // The list has the same size as ret, so toArray fills and returns the existing array.
            ret =  list.toArray(ret);
        }
        return ret;
    }


    /**
     * Returns all contacts as albums, read from FILE_CONTACTS unless refresh is true, fetched
     * remotely otherwise, and always sorted by SmugAlbum's natural order.
     */
    public SmugAlbum[] getContacts(Context context, boolean refresh) throws UserException
    {
        FileInputStream fis = null;
        GZIPInputStream gzip = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        ByteArrayOutputStream baos = null;
        
        JSONArray contacts = null;
        if (!refresh)
        {
        	try
        	{
        		final int BUFFER_SIZE = 8192;
	            // Missing file is normal on first use; any other read or parse failure deletes the
	            // file so the fetch below rebuilds it.
	            fis = SDKHelper.openFileInput(m_context, FILE_CONTACTS);
	            bis = new BufferedInputStream(gzip = new GZIPInputStream(fis), BUFFER_SIZE);
	            byte[] b = new byte[1024];
	            int n;
	            baos = new ByteArrayOutputStream();
	            bos = new BufferedOutputStream(baos, BUFFER_SIZE);
	            while ((n = bis.read(b)) != -1)
	                bos.write(b, 0, n);
	            bos.flush();
	            String sl = baos.toString();
	            contacts = new JSONArray(sl);
	            bis.close();
	            bis = null;
	            fis.close();
	            fis = null;
	            gzip.close();
	            gzip = null;
	            bos.close();
	            bos = null;
	            baos.close();
	            baos = null;
	        }
	        catch (FileNotFoundException e)
	        {
	            //It's ok, we just don't have contacts file yet
	        }
	        catch (Throwable e)
	        {
	            SDKHelper.deleteFile(m_context, FILE_CONTACTS);
	        }
        }
        // Reached both when refresh is true and when the cache could not be read, so the cache
        // file is rewritten after every fetch.
        if (contacts == null)
        {
            try
            {
                SmugBasicOperations.login(context, this.m_account);
                contacts = SmugAlbumOperations.getContacts(context, this.m_account);
            }
            catch (UserException e)
            {
                // One re-login and retry on an invalid session; other errors propagate unchanged.
                if (e.getResourceText() == R.string.error_invalidsession)
                {
                    SmugBasicOperations.login(m_context, this.m_account);
                    contacts = SmugAlbumOperations.getContacts(context, this.m_account);
                        
                }
                else
                {
                    throw e;
                }
            }
            try
            {
                FileOutputStream fos = SDKHelper.openFileOutput(m_context, FILE_CONTACTS, Context.MODE_PRIVATE);
                BufferedOutputStream out = new BufferedOutputStream(new GZIPOutputStream(fos), 8192);
                out.write(contacts.toString().getBytes());
                out.flush();
                fos.flush();
                out.close();
                fos.close();
            }
            catch (FileNotFoundException e)
            {
                Log.e("gfolio", "FileNotFound while writing contacts file?", e);
            }
            catch (Throwable e)
            {
                Log.e("gfolio", "Problem while writing contacts file?", e);
            }
        }
        SmugAlbum[] ret = null;
        try
        {
            List<SmugAlbum> sm = new ArrayList<SmugAlbum>();
     	    for (int i = 0; i < contacts.length(); i++)
            {
            	// Contacts use fromContactJSON rather than fromJSON; entries it returns as null
            	// are dropped.
            	SmugAlbum sa = SmugAlbumOperations.fromContactJSON(contacts.getJSONObject(i));
            	if (sa != null)
            		sm.add(sa);
            }
            ret = new SmugAlbum[sm.size()];
            sm.toArray(ret);
        }
        catch (JSONException e)
        {
            Log.e("gfolio", "Problem getting JSON contact?", e);
        }
        // Sorting is unconditional here, unlike getAlbums, which sorts only when the alphaSort
        // preference is set.
        List<SmugAlbum> list = new ArrayList<SmugAlbum>(Arrays.asList(ret));
        Collections.sort(list);
        return list.toArray(ret);
    }
    
    /**
     * Lists one contact's albums, cached per user id in FILE_CONTACTALBUMS + userid with the same
     * read, delete-on-corruption and rewrite steps as getContacts.
     */
    public SmugAlbum[] getContactAlbums(Context context, String userid, boolean refresh) throws UserException
    {
        FileInputStream fis = null;
        GZIPInputStream gzip = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        ByteArrayOutputStream baos = null;
        
        JSONArray contacts = null;
        if (!refresh)
        {
        	try
        	{
        		final int BUFFER_SIZE = 8192;
	            fis = SDKHelper.openFileInput(m_context, FILE_CONTACTALBUMS + userid);
	            bis = new BufferedInputStream( gzip = new GZIPInputStream(fis), BUFFER_SIZE);
	            byte[] b = new byte[1024];
	            int n;
	            baos = new ByteArrayOutputStream();
	            bos = new BufferedOutputStream( baos, BUFFER_SIZE );
	            while ( ( n = bis.read( b ) ) != -1 )
	                bos.write( b, 0, n );
	            bos.flush();
	            String sl = baos.toString();
	            contacts = new JSONArray(sl);
	            bis.close();
	            bis = null;
	            fis.close();
	            fis = null;
	            gzip.close();
	            gzip = null;
	            bos.close();
	            bos = null;
	            baos.close();
	            baos = null;
	        }
	        catch (FileNotFoundException e)
	        {
	            //It's ok, we just don't have contacts file yet
	        }
	        catch (Throwable e)
	        {
	            SDKHelper.deleteFile(m_context, FILE_CONTACTALBUMS + userid);
	        }
        }
        if (contacts == null)
        {
            try
            {
            	// The user id goes where getAlbums passes its starting folder; no login or
            	// invalid-session retry is made here, so any UserException reaches the caller
            	// directly.
            	contacts = SmugAlbumOperations.get(context, this.m_account, userid);
            }
            catch (UserException e)
            {
                    throw e;
            }
            try
            {
                FileOutputStream fos = SDKHelper.openFileOutput( m_context, FILE_CONTACTALBUMS + userid, Context.MODE_PRIVATE );
                BufferedOutputStream out = new BufferedOutputStream( new GZIPOutputStream(fos), 8192 );
                out.write( contacts.toString().getBytes() );
                out.flush();
                fos.flush();
                out.close();
                fos.close();
            }
            catch ( FileNotFoundException e )
            {
                SmugMug.log( "FileNotFound while writing contacts file?", e );
            }
            catch ( Throwable e )
            {
                SmugMug.log( "Problem while writing contacts file?", e );
            }
        }
        SmugAlbum[] ret = null;
        try
        {
            List<SmugAlbum> sm = new ArrayList<SmugAlbum>();
     	    for (int i = 0; i < contacts.length(); i++)
            {
            	SmugAlbum sa = SmugAlbumOperations.fromJSON(contacts.getJSONObject(i));
            	if (sa != null)
            	{
            		// Each album is tagged with its owner's id and a contact flag so later code
            		// can tell it apart from the account's own albums.
            		sa.put("user", userid);
            		sa.put("contact", true);
            		sm.add(sa);
            	}
            }
            // Reversed before the optional sort, so without "sortAZ" the list is in the opposite
            // of server order.
            Collections.reverse(sm);
            ret = new SmugAlbum[sm.size()];
            sm.toArray(ret);
        }
        catch (Throwable t)
        {
            SmugMug.log("Problem getting JSON contact?", t);
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Uses the "sortAZ" preference, a different key from the "alphaSort" read by getAlbums and
        // getImages.
        if (settings.getBoolean("sortAZ", false))
        {
            List<SmugAlbum> list = new ArrayList<SmugAlbum>(Arrays.asList(ret));
            Collections.sort(list);
            ret =  list.toArray(ret);
        }
        return ret;
    }
    
    /**
     * Applies the per-album sort chosen in preference id + ".sort": 1 created date, 2 modified
     * date, 3 numeric size, 4 name, 5 type; 0 or any other value keeps the incoming order. Sorts
     * the given list in place and returns it.
     */
    public List<SmugImage> sortImages(Context context, SmugAlbum sa, List<SmugImage> sm)
    {
        try
        {
        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        	String key = (String)sa.get("id");
        	int sort = settings.getInt(key + ".sort", 0);
        	// When a sort is active and the caller is an Activity, a short notice is shown on the
        	// UI thread, because this method may run on a background thread.
        	if (sort > 0 && context instanceof Activity)
        	{
        		((Activity)context).runOnUiThread(
        			new Runnable()
        			{
        				public void run()
        				{
        					Constants.showError(context, R.string.active_sort, Toast.LENGTH_SHORT);       					
        				}
        			}
        		);
        	}
        	// Reverse is read from id + ".sort.reverse" and passed to the comparator rather than
        	// reversing the list afterwards, so sequence ties stay in their original order.
        	boolean reverse = settings.getBoolean(key + ".sort.reverse", false);
        	switch (sort)
        	{
        	case 1:
        		Collections.sort(sm, new StringComparator("createdDate", reverse));
        		break;
        	case 2:
                Collections.sort(sm, new StringComparator("modifiedDate", reverse));
                break;
        	case 3:
                Collections.sort(sm, new StringSizeComparator("size", reverse));
                break;
        	case 4:
                Collections.sort(sm, new StringComparator("name", reverse));
                break;
        	case 5:
                Collections.sort(sm, new StringComparator("type", reverse));
                break;
        	default:
        		break;
        	}
        }
        catch (Throwable t)
        {
        	// A comparator failure such as a missing sequence value is logged, and the list is
        	// returned in whatever order it had reached.
        	SmugMug.log("", t);
        }

    	return sm;
    }
    
    /**
     * Same as the six-argument form with getUrls true, so a remote fetch is allowed.
     */
    public List<SmugImage> getImages(Context context, SmugAlbum a, int index, boolean refresh, String url) throws UserException
    {
    	return getImages(context, a, index, refresh, url, true);
    }
    
    /**
     * Returns the visible items of an album: folders first, then media ordered by the sort
     * preferences. The full unfiltered list comes from the soft-reference cache, the listing file
     * or a remote fetch, and is cached again in memory. Returns null when nothing is cached and
     * getUrls is false.
     */
    public List<SmugImage> getImages(Context context, SmugAlbum a, int index, boolean refresh, String url, boolean getUrls) throws UserException
    {
        FileInputStream fis = null;
        GZIPInputStream gzip = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        ByteArrayOutputStream baos = null;

        JSONArray images = null;
        String key = (String) a.get("id");
        String fkey = FILE_IMAGES + "_" + key;
        List<SmugImage> sm = null;
        
        // Touches the listing file's modification time on every call, even on a cache hit, because
        // ensureSpace frees the albums whose listing files are oldest first.
        File f = SDKHelper.getFileStreamPath(m_context, fkey);
        if (f != null)
        	f.setLastModified(new Date().getTime());
        
        if (!refresh)
        {
        	// A cleared soft reference yields null, which falls through to reading the listing
        	// file.
        	SoftReference<List<SmugImage>> ref = m_images.get(key);
        	if (ref != null)
        		sm = ref.get();
        	if (sm == null)
        	{
		        try
		        {
		        	final int BUFFER_SIZE = 8192;
		        	long start = System.currentTimeMillis();
		            fis = SDKHelper.openFileInput( this.m_context, fkey );
		            bis = new BufferedInputStream( gzip = new GZIPInputStream( fis ), BUFFER_SIZE );
		            byte[] b = new byte[1024];
		            int n;
		            baos = new ByteArrayOutputStream();
		            bos = new BufferedOutputStream( baos, BUFFER_SIZE );
		            while ( ( n = bis.read( b ) ) != -1 )
		                bos.write( b, 0, n );
		            bos.flush();
		            long partial = System.currentTimeMillis();
		            String sl = baos.toString();
		            images = new JSONArray(sl);
		            long end = System.currentTimeMillis();
		            Log.i("gfolio", "Image file loaded. " + (partial-start) + "ms to read file. " + (end-partial) + "ms to parse it.  Total: " + (end-start));
		            bis.close();
		            bis = null;
		            fis.close();
		            fis = null;
		            gzip.close();
		            gzip = null;
		            bos.close();
		            bos = null;
		            baos.close();
		            baos = null;
		        }
		        catch ( FileNotFoundException e )
		        {
		            //It's ok, we just don't have image file yet
		        }
		        catch ( Throwable e )
		        {
		            SDKHelper.deleteFile( m_context, fkey );
		        }
        	}
        }
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // && binds tighter than ||, so this reads getUrls && ((nothing cached) || refresh): with
        // getUrls false no network call is made, even on refresh.
        if (getUrls && (sm == null && images == null || refresh))
        {
            try
            {
                SmugBasicOperations.login( context, this.m_account );
                // The 1 appears to be a starting page or index passed to the image operation
                // helper; its meaning is not shown here.
                images = SmugImageOperations.getImages( context, this, a, 1 );
            }
            catch ( UserException e )
            {
                if (e.getResourceText() == R.string.error_invalidsession)
                {
                    SmugBasicOperations.login( m_context, this.m_account );
                    images = SmugImageOperations.getImages( context, this, a, 1 );
                }
                else
                {
                    throw e;
                }
            }
            SharedPreferences.Editor e = settings.edit();
            // Stores the fetch time under "lastRefreshed" + album id for other screens to read.
            e.putLong("lastRefreshed" + a.get("id").toString(), System.currentTimeMillis());
            SDKHelper.commit(e);
            try
            {
            	FileOutputStream fos = SDKHelper.openFileOutput( m_context, fkey, Context.MODE_PRIVATE );
            	GZIPOutputStream gzip1 = new GZIPOutputStream(fos);
            	BufferedOutputStream bos1 = new BufferedOutputStream( gzip1, 8192 );
                bos1.write( images.toString().getBytes() );
                bos1.flush();
                gzip1.flush();
                fos.flush();
                bos1.close();
                gzip1.close();
                fos.close();
            }
            catch ( FileNotFoundException e1 )
            {
                SmugMug.log( "FileNotFound while writing images file?", e1 );
            }
            catch ( Throwable e1 )
            {
                SmugMug.log( "Problem while writing images file?", e1 );
            }
        }


        
        // With refresh, the list is rebuilt from the new JSON even though a cached list may exist.
        if (sm == null || refresh)
        {
        	if (images == null)
        		return null;
        	sm = SmugImageOperations.fromJSON(context, images);
        }

     
        int photoCount = 0;
        List<SmugImage> shown = new ArrayList<SmugImage>();
		boolean hideAlbums = settings.getBoolean("hideAlbums", true);
		// Counts photos and videos over the full list, and hides sub-folders with the same "a" +
		// id preference used for albums; null entries pass into shown here but are dropped in the
		// next loop.
		for (int i = 0; i < sm.size(); i++)
        {
        	SmugImage si = sm.get(i);
        	if (si != null)
        	{
        		String type = (String) si.get("type");
        		if ("photo".equals(type) || "video".equals(type))
        			photoCount++;
        	}
        	if (si != null && "folder".equals(si.get("type")))
        	{
        		String albumId = (String) si.get("id");
        		boolean skipAlbum = false;
        		if (hideAlbums && settings.getBoolean("a" + albumId, false))
        			skipAlbum = true;
        		if (!skipAlbum)
        			shown.add(si);
            }
        	else
        		shown.add(si);
        }
		// Counts are saved only when JSON was read or fetched in this call, not on a memory hit.
		// "a_" stores every entry including folders; "c_" stores photos and videos only. For
		// example, 3 folders and 10 photos save 13 and 10.
		if (images != null)
		{
			SharedPreferences.Editor e = settings.edit();
			e.putInt("a_" + key, images.length());
			e.putInt("c_" + key, photoCount);
			SDKHelper.commit(e);
		}
        // Splits shown items so folders stay at the top in listing order and only media are
        // sorted.
        List<SmugImage> header = new ArrayList<SmugImage>();
        List<SmugImage> media = new ArrayList<SmugImage>();
        boolean alpha = settings.getBoolean("alphaSort", false);
        for (SmugImage s : shown)
        {
        	if (s != null)
        	{
        		// Each image is told whether alphabetical mode is on before sorting, so
        		// SmugImage's natural order can follow the same setting.
        		s.setSortAlpha(alpha);
        		if ("folder".equals(s.get("type")))
        			header.add(s);
        		else
        			media.add(s);
        	}
        }
        try
        {
	        if (alpha)
	        	Collections.sort(media);
	        else if (settings.getBoolean("alwaysSort", false))
	        	Collections.sort(media);
        }
        catch (Throwable t)
        {
        	SmugMug.log("", t);
        }
        // reverseSort applies after the natural sort, then sortImages runs last, so an active
        // per-album sort overrides both.
        if (settings.getBoolean("reverseSort", false))
        	Collections.reverse(media);
        media = sortImages(context, a, media);
        header.addAll(media);
        shown = header;
        // Caches the unfiltered list, so hide and sort preferences are applied again on every
        // call.
        m_images.put(key, new SoftReference<List<SmugImage>>(sm));
        m_lastUsed = sm;
        return shown;
    }


    /**
     * Resolves a thumbnail path for a directory label: contact and group labels are delegated, and
     * any other label looks in the storage root (with NEW_DIRECTORIES) or in its "." + label
     * folder. Returns null when no match exists.
     */
    public String getRandomThumbnailFilename(Context context, String dir)
    {
    	String ret = null;
    	if (FILE_CONTACTS.equals(dir))
    	{
    		ret = getRandomContactIcon(context);
    	}
    	else if (FILE_GROUPS.equals(dir))
    	{
    		ret = getRandomGroupIcon(context);
    	}
    	else
    	{
			PreferenceManager.getDefaultSharedPreferences( context );
			String dirprop = SDKHelper.getDataDirectoryProperty(context);
			
			File d = new File(dirprop + SDKHelper.getStorageLocation(context) + "." + dir);
			if (Constants.NEW_DIRECTORIES)
				d = new File(dirprop + SDKHelper.getStorageLocation(context));
			String randomfile = null;
	    	if (d != null && d.exists())
	    	{
	    		String[] subordinates = d.list();
	    		if (subordinates != null && subordinates.length > 0)
	    		{
	    			// Fixed at 0, so this branch always looks in the first entry that list()
	    			// returns.
	    			int theOne = 0;
		    		File d2 = new File(d, subordinates[theOne]);
		    		String[] subordinates2 = d2.list();
		    		if (subordinates2 != null)
		    		{
		    			for (int j2 = 0; j2 < subordinates2.length; j2++)
		    			{
		    				// Matches names containing "-Ti" after the first character, the suffix
		    				// getImage and getImageFileURL give to thumbnail files.
		    				if (subordinates2[j2].indexOf("-Ti") > 0)
		    				{
		    					randomfile = "/" + subordinates[theOne] + "/" + subordinates2[j2];
		    					break;
		    				}
		    			}
		    		}
	    		}
	    	}
	    	if (randomfile != null)
		    	ret = new File(d, randomfile).getAbsolutePath();
    	}
		return ret;
    }

    /**
     * Picks one file from the contact-icon folder and returns its absolute path, or null when the
     * folder is missing or empty.
     */
    public String getRandomContactIcon(Context context)
    {
		PreferenceManager.getDefaultSharedPreferences( context );
		String dirprop = SDKHelper.getDataDirectoryProperty(context);
		
		File d = new File(dirprop + SDKHelper.getStorageLocation(context) + ".contacticons");
		String randomfile = null;
    	if (d != null && d.exists())
    	{
    		String[] subordinates = d.list();
    		if (subordinates != null && subordinates.length > 0)
    		{
    			// Seeded from the array's hashCode, which arrays inherit from Object.
    			// nextInt(length - 1) returns 0 to length - 2; for example, 3 files give index 0
    			// or 1, and a single file always gives index 0.
    			Random rand = new Random(subordinates.hashCode());
    			int theOne = 0;
    			if (subordinates.length > 1)
    				theOne = rand.nextInt(subordinates.length-1);
	    		randomfile = subordinates[theOne];
    		}
    	}
    	if (randomfile != null)
	    	return new File(d, randomfile).getAbsolutePath();
		return null;
    }

    /**
     * Tries three group folders in order and uses the first that exists, picks one subdirectory as
     * getRandomContactIcon does, then returns the first "-Ti" file inside it.
     */
    public String getRandomGroupIcon(Context context)
    {
		PreferenceManager.getDefaultSharedPreferences( context );
		String dirprop = SDKHelper.getDataDirectoryProperty(context);
		
		File d = new File(dirprop + SDKHelper.getStorageLocation(context) + ".INTERESTINGNESS");
		if (d == null || !d.exists())
			d = new File(dirprop + SDKHelper.getStorageLocation(context) + ".FAVORITES");
		if (d == null || !d.exists())
			d = new File(dirprop + SDKHelper.getStorageLocation(context) + ".CONTACTS");
		String randomfile = null;
    	if (d != null && d.exists())
    	{
    		String[] subordinates = d.list();
    		if (subordinates != null && subordinates.length > 0)
    		{
    			Random rand = new Random(subordinates.hashCode());
    			int theOne = 0;
    			if (subordinates.length > 1)
    				theOne = rand.nextInt(subordinates.length-1);
	    		File d2 = new File(d, subordinates[theOne]);
	    		String[] subordinates2 = d2.list();
	    		if (subordinates2 != null)
	    		{
	    			for (int j2 = 0; j2 < subordinates2.length; j2++)
	    			{
	    				if (subordinates2[j2].indexOf("-Ti") > 0)
	    				{
	    					randomfile = "/" + subordinates[theOne] + "/" + subordinates2[j2];
	    					break;
	    				}
	    			}
	    		}
    		}
    	}
    	if (randomfile != null)
	    	return new File(d, randomfile).getAbsolutePath();
		return null;
    }

	/**
	 * Returns the first thumbnail file ("-Ti" after the first character) in an image's directory,
	 * or null when the directory is missing or holds no such file.
	 */
	public String getImageFilename(Context context, String album, String key)
	{
		String ret = null;
		PreferenceManager.getDefaultSharedPreferences( context );
		String dirprop = SDKHelper.getDataDirectoryProperty(context);
		
		File d = new File(dirprop + SDKHelper.getStorageLocation(context) + "." + album + "/." + key + "/");
		if (Constants.NEW_DIRECTORIES)
			d = new File(dirprop + SDKHelper.getStorageLocation(context));
		
		String randomfile = null;
    	if (d != null && d.exists())
    	{
			String[] subordinates = d.list();
    		if (subordinates != null)
    		{
		    	for (int i = 0; i < subordinates.length; i++)
		    	{
		    		if (subordinates[i].indexOf("-Ti") > 0)
		    		{
		    			randomfile = subordinates[i];
		    			break;
		    		}
		    	}
    		}
    	}
    	if (randomfile == null)
    		ret = null;
    	else
	    	ret = new File(d, randomfile).getAbsolutePath();
    	return ret;
	}

	/**
	 * Builds the expected path without checking whether the file exists. For example, key
	 * "abc.jpg" with thumbnail true gives file "abc-Ti.jpg" inside ".albumId/.abc.jpg/", because
	 * the directory uses the unstripped key.
	 */
	public String getImageFileURL(Context context, String albumId, String key, String url, boolean thumbnail)
	{
		String filename = key;
		if (filename.endsWith(".jpg"))
			filename = filename.substring(0, filename.lastIndexOf('.'));
		if (thumbnail)
			filename = filename + "-Ti.jpg";
		else
			filename = filename + ".jpg";
		
		PreferenceManager.getDefaultSharedPreferences( context );
		String dirprop = SDKHelper.getDataDirectoryProperty(context);
		
		File d = new File(dirprop + SDKHelper.getStorageLocation(context) + "." + albumId + "/." + key + "/");
		if (Constants.NEW_DIRECTORIES)
			d = new File(dirprop + SDKHelper.getStorageLocation(context));
		File f = new File(d, filename);
		return f.getAbsolutePath();
	}

    /**
     * A recycled bitmap counts as a miss, but its entry stays in the cache until replaced.
     */
    public Bitmap checkCache(String key)
    {
        Bitmap b = m_bitmaps.get( key );
        if (b != null && b.isRecycled())
            b = null;
        return b;
    }

    /**
     * Null bitmaps are ignored, so a failed decode never hides an earlier good entry.
     */
    public void putCache(String key, Bitmap value)
    {
    	if (value != null)
    		m_bitmaps.put( key, value );
    }

    /**
     * Shared flag that readBitmap sets when even its retry after an OutOfMemoryError fails;
     * getImage clears it before each decode and reads it to skip a redownload that would not help.
     */
    static boolean oom = false;
    
    /**
     * Returns the bitmap for an image: memory cache first, then the file on disk, downloading it
     * when empty and redownloading once when it fails to decode. The result is optionally cropped
     * to size and cached by file path. Returns null when the task is cancelled.
     */
    public Bitmap getImage(Context context, Activity activity, ICancelTask task, TextView textView, String album, String key, SmugImage img, String uri, int size, boolean thumbnail) throws UserException
    {
        String filename = key;
        if (filename.endsWith(".jpg"))
            filename = filename.substring(0, filename.lastIndexOf('.'));
        Bitmap bm = null;
        // A thumbnail file is also used for URIs ending in "album" or "/picture", even when
        // thumbnail is false.
        if (thumbnail || (uri != null && (uri.endsWith("album") || uri.endsWith("/picture")) ))
        {
            filename = filename + "-Ti.jpg";
        }
        else
        {
            filename = filename + ".jpg";
        }

        PreferenceManager.getDefaultSharedPreferences(activity);
        String dirprop = SDKHelper.getDataDirectoryProperty(activity);

        // The external storage check applies only when the data directory is the default one; a
        // custom directory is assumed reachable.
        if (dirprop.equals(SDKHelper.getDefaultDataDirectory(activity)))
        {
            String extstate = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(extstate))
            {
                throw new UserException(R.string.error_nosdcard);
            }
        }

        File d = new File(dirprop + SDKHelper.getStorageLocation(context) + "." + album + "/." + key + "/");
        if (Constants.NEW_DIRECTORIES)
        	d = new File(dirprop + SDKHelper.getStorageLocation(context));
        d.mkdirs();
        File f = new File(d, filename);
        // The cache key is the file path, not including size, so a later call with another size
        // gets whichever bitmap was cached first.
        bm = this.m_bitmaps.get(f.getAbsolutePath());

        if (bm == null || bm.isRecycled())
        {
        	if (bm != null)
        		bm = null;
        	if (task != null && task.isCancelled())
                return null;

        	// Locking on the image object serializes downloads of the same image; a second caller
        	// waits and then finds a non-empty file to decode.
        	synchronized(img)
            {
                File albumDir = new File(dirprop + SDKHelper.getStorageLocation(context) + "." + album + "/");
                if (Constants.NEW_DIRECTORIES)
                	albumDir =  new File(dirprop + SDKHelper.getStorageLocation(context));
                albumDir.mkdir();
                File imageDir = new File(albumDir, "." + key + "/");
                if (Constants.NEW_DIRECTORIES)
                	imageDir = albumDir;
                imageDir.mkdir();
                d.mkdirs();

                // File.length() returns 0 for a missing file, so this covers both an absent and an
                // empty download.
                if (f.length() == 0)
                {
	            	if (activity != null)
	    			{
    	            	// The status text view is cleared and shown on the UI thread, and only for
    	            	// GalleryActivity.
    	            	if (textView != null && activity instanceof GalleryActivity)
    	            	{
		            		activity.runOnUiThread(new Runnable()
		            		{
		            		    public void run()
		            		    {
		                        	if (activity instanceof GalleryActivity)
		                        		textView.setText("");
		                        	textView.setVisibility(View.VISIBLE);
		            		    }
		            		});
    	            	}
	    			}
            		// Frees disk space before a gallery download, passing the current album so its
            		// own files are not deleted.
            		if (activity instanceof GalleryActivity)
            			ensureSpace(activity, album);
	    			if (activity != null)
	    				SmugBasicOperations.login(activity, this.m_account);
	    			// The presence of a "downsample" value on the image becomes the lessquality
	    			// flag.
	    			downloadBitmap(context, task, this.m_account, f, img, thumbnail, img.get("downsample") != null);
                }

                if (task != null && task.isCancelled())
                    return null;

                oom = false;
                // ThumbnailActivity decodes without high-quality options to save memory.
                bm = readBitmap(f, activity instanceof ThumbnailActivity);
                // A null result that was not caused by running out of memory means the file is
                // bad, so it is deleted and downloaded once more; a second failure is only logged.
                if (bm == null && !oom)
                {
                	SmugMug.log("Error reading bitmap from file on 1st try, retrying: " + f.getAbsolutePath() + " file.length: " + f.length() + " " + f.canRead());
                	if (task != null && task.isCancelled())
                		return null;
                	SmugMug.log("Deleting file before redownloading: " + f.delete());
                	if (task != null && task.isCancelled())
                		return null;
        	        if (activity != null)
	    				SmugBasicOperations.login(activity, this.m_account);
                	downloadBitmap(context, task, this.m_account, f, img, thumbnail, img.get("downsample") != null);
                	if (task != null && task.isCancelled())
                		return null;
            		
                    bm = readBitmap(f, activity instanceof ThumbnailActivity);
                    if (bm == null)
                    	SmugMug.log("Error reading bitmap from file on 2nd try: " + f.getAbsolutePath() + " file: " + f.length() + " " + f.canRead());
                }
                // size -1 means no resizing; any other value crops to a centred square at most
                // size pixels on a side.
                if (size != -1)
                {
                    bm = resizeBitmap(bm, size);
                }
                if (bm != null)
                {
                    this.m_bitmaps.put( f.getAbsolutePath(), bm );
                }
            }
        }
        return bm;
    }

    /**
     * Downloads one image into file through a Drive thumbnail link, sized to the screen's longer
     * side, and for photos rewrites the file upright per its EXIF orientation. UserException
     * passes through unchanged; any other failure deletes the file and is mapped to a
     * UserException.
     */
    public static void downloadBitmap(Context context, ICancelTask task, Account account, File file, SmugImage image, boolean thumbnail, boolean lessquality) throws UserException
    {
        try
        {
        	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dis = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dis);
			
			int screenWidth = dis.widthPixels;
			int screenHeight = dis.heightPixels;
			// Keeps the longer screen side, so the chosen size does not depend on rotation.
			if (screenHeight > screenWidth)
				screenWidth = screenHeight;

			SmugBasicOperations.login(context, account);
			// Fetches the file's metadata only; the pixels come from its thumbnail link below.
			Drive.Files.Get get = Account.getDrive(context).files().get((String) image.get("id"));
			
			com.google.api.services.drive.model.File f = get.execute();
			
            // Thumbnails and videos request the link at 320 pixels by rewriting its "=s220" size
            // parameter.
            if (thumbnail || "video".equals(image.get("type")))
            {
            	if (f.getThumbnailLink() != null)
            		HttpHelpers.getImage(task, Bravazo.getInstance(context, account), file, f.getThumbnailLink().replace("=s220", "=s320"));
            	else
            		SmugMug.log("thumbnail link was null for " + file.getAbsolutePath());
            }
            else
            {
            	// With no url value nothing is downloaded, so the file stays empty and getImage's
            	// decode returns null.
            	if (image.get("url") == null)
            		;
            	else
            	{
	            	String size = null;
	            	// Picks a size step from the screen's longer side: 1280 gives "1280", 1920
	            	// gives "1800" unless AMAZON_TV is set, and 2560 gives "2048".
	            	if (screenWidth <= 900)
	            		size = "800";
	            	else if (screenWidth <= 1100)
	            		size = "1024";
	            	else if (screenWidth <= 1400)
	            		size = "1280";
	            	else if (screenWidth <= 1800)
	            		size = "1600";
	            	else if (screenWidth < 2000 && !Constants.AMAZON_TV)
	            		size = "1800";
	            	else 
	            		size = "2048";
            		SmugMug.log("Morgan - Going online to download url: " + f.getThumbnailLink().replace("=s220", "=s" + size));
	            	String theUrl = f.getThumbnailLink().replace("=s220", "=s" + size);
            		HttpHelpers.getImage(task, Bravazo.getInstance(context, account), file, theUrl);
	            	if ((task != null && task.isCancelled()))
	                    return;
	            	if ("photo".equals(image.get("type")))
	            	{
	            		String originalOrientation = SDKHelper.getPhotoOrientation(file.getAbsolutePath());
	            		if (originalOrientation != null)
	            		{
				            try
				            {
				                // Orientation values above ORIENTATION_NORMAL are handled;
				                // ROTATE_90, ROTATE_180 and ROTATE_270 become plain rotations, and
				                // the flip and transpose cases build a matrix instead.
				                int orientation = Integer.valueOf(originalOrientation).intValue();
				                if (orientation > ExifInterface.ORIENTATION_NORMAL)
								{
				                	// orientation == ExifInterface.ORIENTATION_NORMAL, don't do anything
				                	Bitmap rotated = SmugMug.readBitmap(file, false);
				                	int degrees = 0;
				                	if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				                		degrees = 180;
				                	else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				                		degrees = 270;
				                	else if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				                		degrees = 90;
				                	if (degrees != 0)
				                	{
				                		Matrix matrix = new Matrix();
				                		matrix.postRotate(degrees);
				                		rotated = Bitmap.createBitmap(rotated, 0, 0, rotated.getWidth(), rotated.getHeight(), matrix, true);
				                	} 
				                	else if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) // horiz flip
				                	{
				                        int centerX = rotated.getWidth() / 2; 
				                        int centerY = rotated.getHeight() / 2;                        
				                        Matrix matrix = new Matrix();
				                        matrix.postScale(-1, 1, centerX, centerY);
				                		rotated = Bitmap.createBitmap(rotated, 0, 0, rotated.getWidth(), rotated.getHeight(), matrix, true);
				                	}
				                	else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) // vertical flip 
				                	{
				                        int centerX = rotated.getWidth() / 2; 
				                        int centerY = rotated.getHeight() / 2;
				                        Matrix matrix = new Matrix();
				                        matrix.postScale(1, -1, centerX, centerY);
				                		rotated = Bitmap.createBitmap(rotated, 0, 0, rotated.getWidth(), rotated.getHeight(), matrix, true);
				                	}
				                	else if (orientation == ExifInterface.ORIENTATION_TRANSPOSE) // 90 rotation + horizontal flip
				                	{
				                        int centerX = rotated.getWidth() / 2; 
				                        int centerY = rotated.getHeight() / 2;
				                        Matrix matrix = new Matrix();
				                        matrix.postRotate(90);
				                        matrix.postScale(-1, 1, centerX, centerY); 
				                        rotated = Bitmap.createBitmap(rotated, 0, 0, rotated.getWidth(), rotated.getHeight(), matrix, true);
				                	} 
				                	else if (orientation == ExifInterface.ORIENTATION_TRANSVERSE) // 270 rotation + horizontal flip
				                	{
				                        int centerX = rotated.getWidth() / 2; 
				                        int centerY = rotated.getHeight() / 2;
				                        Matrix matrix = new Matrix();
				                        matrix.postRotate(270.0F);
				                        matrix.postScale(-1.0F, 1.0F, centerX, centerY);
				                        rotated = Bitmap.createBitmap(rotated, 0, 0, rotated.getWidth(), rotated.getHeight(), matrix, true);
				                	} 
				                	// The corrected bitmap is re-encoded as JPEG at quality 94
				                	// over the downloaded file. Bitmap.compress writes no EXIF
				                	// data, so the rewritten file carries no orientation tag.
				                	if (rotated != null)
				                	{
				                        // Write the corrected image back to the file
				                    	try
				                    	{
					                    	FileOutputStream fos2 = new FileOutputStream(file.getAbsolutePath());
				                            FileOutputStream fos3 = new FileOutputStream(file.getAbsoluteFile());
				                            BufferedOutputStream bos2 = new BufferedOutputStream(fos2, 2048);
					                		rotated.compress(Bitmap.CompressFormat.JPEG, 94, bos2);
					                		bos2.flush();
				                            bos2.close();
				                            fos3.close();
				                    	}
				                    	catch (Exception e)
				                    	{
				                    		SmugMug.log("", e);
				                    	}
				                        // The bitmap is recycled after writing because getImage
				                        // decodes the file again instead of reusing it.
				                        rotated.recycle();
				                	}
								}
				            }
				            catch (Throwable e)
				            {
				                e.printStackTrace();
				            }
	            		}
                    }
            	}
            }
        }
        catch (UserException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
        	SmugMug.log("", e);
        	// The file is deleted so a partial download is not later taken as cached, since
        	// getImage treats any non-zero length as present.
        	file.delete();
            // Error messages containing "404 not found" become the missing-image error; everything
            // else becomes the generic HTTP error with the cause attached.
            if (e.toString().toLowerCase().contains("404 not found"))
                throw new UserException(R.string.error_image404);
            else
            	throw new UserException(R.string.error_badhttp, e);
        }
    }

    /**
     * Decodes a file into a bitmap, returning null on any failure. BitmapFactory returns null for
     * data it cannot decode, which getImage uses to detect bad downloads.
     */
    private static Bitmap readBitmap(File f, boolean lowQuality)
    {
    	Bitmap bm = null;
    	try
    	{
    		FileInputStream fis1 = new FileInputStream(f.getAbsolutePath());
    		BufferedInputStream bis1 = new BufferedInputStream(fis1, 8192);
    		BitmapFactory.Options options = new BitmapFactory.Options();
			if (!lowQuality)
				SDKHelper.setHighQuality(options);
    		bm = BitmapFactory.decodeStream(bis1, null, options);
    		
    		bis1.close();
    		fis1.close();
    	}
    	catch (OutOfMemoryError e)
    	{
    		// After an OutOfMemoryError, retries once after requesting garbage collection, with
    		// high-quality options whatever lowQuality was; if that retry also throws, the shared
    		// oom flag is set.
    		try
    		{
	    		System.gc();
	    		FileInputStream fis1 = new FileInputStream(f.getAbsolutePath());
	    		BufferedInputStream bis1 = new BufferedInputStream(fis1, 8192);
	    		BitmapFactory.Options options = new BitmapFactory.Options();
				SDKHelper.setHighQuality(options);
	    		bm = BitmapFactory.decodeStream(bis1, null, options);
	    		
	    		bis1.close();
	    		fis1.close();
    		}
    		catch (Throwable t)
    		{
    			SmugMug.oom = true;
    			SmugMug.log("Error reading bitmap: " + f.getAbsolutePath(), t);
    		}
    	}
    	catch (Throwable t)
    	{
    		SmugMug.log("Error reading bitmap: " + f.getAbsolutePath(), t);
    	}
    	return bm;
    }

    /**
     * Unlike the listing methods, makes no login before the first attempt and relies on the
     * invalid-session retry. index is not used.
     */
    public List<SmugComment> getComments(Activity activity, boolean image, String imageKey, int index) throws UserException
    {
        JSONArray comments = null;
        try
        {
            comments = SmugCommentOperations.getComments(activity.getBaseContext(), this.m_account, image, imageKey);
        }
        catch (UserException e)
        {
            if (e.getResourceText() == R.string.error_invalidsession)
            {
                SmugBasicOperations.login(activity.getBaseContext(), this.m_account);
                comments = SmugCommentOperations.getComments(activity.getBaseContext(), this.m_account, image, imageKey);
            }
            else
            {
                throw e;
            }
        }
        return SmugCommentOperations.fromJSON(comments);
    }
    
    public SmugStatistics getStats(Activity activity, boolean image, String imageKey) throws UserException
    {
       JSONObject json = null;
        return SmugStatOperations.fromJSON(json);
    }

    /**
     * Same pattern as getComments: one re-login and retry on an invalid session, other errors
     * propagate.
     */
    public SmugEXIF getEXIF(Activity activity, String imageKey) throws UserException
    {
        JSONObject json = null;
        try
        {
            json = SmugEXIFOperations.getEXIF(this.m_account, imageKey);
        }
        catch (UserException e)
        {
            if (e.getResourceText() == R.string.error_invalidsession)
            {
                SmugBasicOperations.login(activity.getBaseContext(), this.m_account);
                json = SmugEXIFOperations.getEXIF(this.m_account, imageKey);
            }
            else
            {
                throw e;
            }
        }
        return SmugEXIFOperations.fromJSON(json);
    }

    /**
     * Logs in first, then on an invalid session logs in again through the activity's base context
     * and retries the upload once.
     */
    public String uploadImage(Context context, Activity activity, String albumId, String title, String caption, String keywords, boolean hidden, boolean hiddenFromFamily, boolean hiddenFromFriends, String path, String filename) throws UserException
    {
        try
        {
            SmugBasicOperations.login(context, this.m_account);
            return SmugUploadOperations.upload(context, this.m_account, albumId, title, caption, keywords, hidden, path, filename);
        }
        catch ( UserException e )
        {
            if (e.getResourceText() == R.string.error_invalidsession)
            {
                SmugBasicOperations.login(activity.getBaseContext(), this.m_account);
                return SmugUploadOperations.upload(context, this.m_account, albumId, title, caption, keywords, hidden, path, filename);
            }
            else
            {
                throw e;
            }
        }
    }
    
    /**
     * Frees cached image files when free space is at or below Constants.RESERVE_FREE_SPACE,
     * deleting files of the albums whose listing files are oldest, skipping exclude. Throws
     * error_freespace when little was freed and under 1 MB remains.
     */
    public void ensureSpace(Context context, String exclude) throws UserException
    {
    	long space = Long.MAX_VALUE;
    	int saved = 0;
    	PreferenceManager.getDefaultSharedPreferences( context );
		String dirprop = SDKHelper.getDataDirectoryProperty(context);
		File d = new File(dirprop + SDKHelper.getStorageLocation(context));
    	try
    	{
    		d.mkdirs();
	    	if (!d.exists())
	    		return;
        	StatFs stat;
    		stat = new StatFs(d.getPath());
            // Free bytes are block size times available blocks, cast to long before multiplying so
            // large volumes do not overflow int.
            space = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
            if (space > Constants.RESERVE_FREE_SPACE)
            	return;
            // The amount still to free; for example, a 50 MB reserve with 30 MB free gives a
            // deficit of 20 MB.
            long deficit = Math.abs(space - Constants.RESERVE_FREE_SPACE);
            Log.i("gfolio", "Morgan - EnsureSpace space, not enough left.  Deficit: " + deficit);
	    	synchronized (this)
	    	{
	    		// Space is measured again inside the lock, so a caller that waited while another
	    		// thread freed space returns without deleting more.
	    		stat = new StatFs(d.getPath());
	            space = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
	            if (space > Constants.RESERVE_FREE_SPACE)
	            	return;
		    	SmugAlbum[] albums = getAlbums(context, 0, false);
		    	HashMap<Long, String>  dates = new HashMap<Long, String>();
		    	if (albums != null)
		    	{
		    		int i = 0;
		    		for (SmugAlbum sa : albums)
		    		{
		    			i++;
		    			String s = (String) sa.get("id");
		    			String fkey = FILE_IMAGES + "_" + s;
		    	        // Albums are keyed by their listing file's last-modified time, so albums
		    	        // opened recently through getImages are freed last. Without a file, the
		    	        // album's position in the list stands in as a very old time.
		    	        File f = SDKHelper.getFileStreamPath(m_context, fkey);
		    	        if (f != null)
		    	        	dates.put(f.lastModified(), s);
		    	        else
		    	        	dates.put((long)i, s);
		    		}
		    		List<Long> mods = new ArrayList<Long>(dates.keySet());
		    		// Ascending order puts the oldest times first, so getNextKey hands out least
		    		// recently used albums first.
		    		Collections.sort(mods);
			    	for (String s = getNextKey(dates, mods, exclude); s != null && saved < deficit; s = getNextKey(dates, mods, exclude))
			    	{
			    		// Each album folder holds one subdirectory per image; every file inside is
			    		// deleted and its length added to saved.
			    		File psubdir = new File(d, "." + s + "/");
			    		File[] subdirs = psubdir.listFiles();
			    		if (subdirs != null)
			    		{
				    		for (File f : subdirs)
				    		{
				    			// Checked per image directory, not per file, so a run can free
				    			// somewhat more than the deficit.
				    			if (saved > deficit)
				    				break;
				    			File[] files = f.listFiles();
				    			if (files == null || files.length == 0)
				    				continue;
				    			for (File ff : files)
				    			{
				    				saved += ff.length();
				    				ff.delete();
				    			}
				    		}
			    		}
			    	}
			    	Log.i("gfolio", "Morgan - EnsureSpace spaceSaved: " + saved + " deficit: " + deficit);
		    	}
	    	}
    	}
    	catch (Throwable t)
    	{
    		SmugMug.log("Morgan -", t);
    	}
    	// Throws only when less than 1 KB was freed and under 1 MB is free. If an exception struck
    	// before space was measured, space is still Long.MAX_VALUE and nothing is thrown.
    	if (saved < 1024 && space < 1024 * 1024)
    	{
    		throw new UserException(R.string.error_freespace);
    	}
    }
    
    /**
     * Removes and returns the album id for the oldest remaining time, consuming one more entry
     * when that id equals exclude. Returns null when the list runs out. mods is changed in place.
     */
    public String getNextKey(HashMap<Long, String> dates, List<Long> mods, String exclude)
    {
    	String ret = null;
    	if (mods.size() > 0)
    	{
    		Long h = mods.remove(0);
    		ret = dates.get(h);
    		if (ret.equals(exclude))
    			if (mods.size() > 0)
    				ret = dates.get(mods.remove(0));
    			else
    				ret = null;
    	}
    	return ret;
    }

	  
    /**
     * Returns the input unchanged; no rounding is applied.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input)
    {
    	return input;
    }
    
    /**
     * Crops a centred square along the shorter side and scales it to size pixels, but only when
     * either side exceeds size. For example, 4000x3000 with size 300 crops from x = 500 a
     * 3000x3000 square and scales by 0.1 to 300x300; a 200x100 input is returned unchanged.
     */
    public static Bitmap resizeBitmap(Bitmap input, int size)
    {
    	Bitmap result = null;
    	if (input == null)
    	{
    		result = null;
    	}
    	else if (input.getWidth() > size || input.getHeight() > size)
    	{
        	// Scale down and crop to a centered square
        	Matrix m = new Matrix();
        	if (input.getWidth() >= input.getHeight())
        	{
            	m.postScale((float)size / (float)input.getHeight(), (float)size / (float)input.getHeight());
        		result = Bitmap.createBitmap(input, 
        		    (input.getWidth() - input.getHeight()) / 2,
        		    0, 
        		    input.getHeight(), 
        		    input.getHeight(),
        		    m, true);
        	}
        	else
        	{
                m.postScale((float)size / (float)input.getWidth(), (float)size / (float)input.getWidth());
        		result = Bitmap.createBitmap(input, 
            		    0,
            		    (input.getHeight() - input.getWidth()) / 2, 
            		    input.getWidth(), 
            		    input.getWidth(),
            		    m, true);
        	}
    	}
    	else
    	{
    		result = input;
    	}
	    
	    return result;
    }
    
    /**
     * The get also moves the entry to most recently used in the access-ordered map; a recycled
     * bitmap counts as a miss.
     */
    public Bitmap checkAlbumCache(String key)
    {
        Bitmap b = m_albumBitmaps.get( key );
        if (b != null && b.isRecycled())
            b = null;
        return b;
    }

    /**
     * Null bitmaps are ignored; a put beyond 75 entries evicts the least recently used one.
     */
    public void putAlbumCache(String key, Bitmap value)
    {
    	if (value != null)
    		m_albumBitmaps.put( key, value );
    }

    public ImageCache getImageCache()
    {
   		return this.m_bitmaps;
    }
    
    /**
     * Orders images by a string property, ignoring case, and falls back to the Integer "sequence"
     * value on a tie or when either property is null. Every image sorted with it must carry a
     * sequence value.
     */
    private class StringComparator implements Comparator<SmugImage> 
    {
	  private String mProperty;
	  private boolean mReverse;
	 
	  public StringComparator(String property, boolean reverse) 
	  {
	     mProperty = property;
	     mReverse = reverse;
	  }
	 
	  public int compare(SmugImage lhs, SmugImage rhs) 
	  {
	     String lhc = (String) lhs.get(mProperty);
	     String rhc = (String) rhs.get(mProperty);
	     
	     Integer lIndex = (Integer) lhs.get("sequence");
	     Integer rIndex = (Integer) rhs.get("sequence");
	     
	     int result = 0;
	     if (lhc != null && rhc != null)
	     {
		     result = lhc.compareToIgnoreCase(rhc);
		     if (result == 0)
		    	 result = lIndex.compareTo(rIndex);
	     }
	     else
	    	 result = lIndex.compareTo(rIndex);
	     // When reverse is true, the sign is flipped, so ties on sequence stay equal.
	     if (mReverse)
	     {
	    	 if (result < 0)
	    		 result = 1;
	    	 else if (result > 0)
	    		 result = -1;
	    	 else
	    		 result = 0;
	     }
	     return result;
	  }
    }
    
    /**
     * Orders by a property holding a number as text, parsed as long, so "900" sorts before "1000",
     * which a string comparison would reverse.
     */
    private class StringSizeComparator implements Comparator<SmugImage> 
    {
	  private String mProperty;
	  private boolean mReverse;
	 
	  public StringSizeComparator(String property, boolean reverse) 
	  {
	     mProperty = property;
	     mReverse = reverse;
	  }
	 
	  public int compare(SmugImage lhs, SmugImage rhs) 
	  {
	     String lhc = (String) lhs.get(mProperty);
	     String rhc = (String) rhs.get(mProperty);
	     
	     Integer lIndex = (Integer) lhs.get("sequence");
	     Integer rIndex = (Integer) rhs.get("sequence");
	     
	     int result = 0;
	     if (lhc != null && rhc != null)
	     {
	    	 try
	    	 {
			     result = Long.valueOf(lhc).compareTo(Long.valueOf(rhc));
			     if (result == 0)
			    	 result = lIndex.compareTo(rIndex);
	    	 }
	    	 catch (Throwable t)
	    	 {
	    		 SmugMug.log("", t);
	    		 result = lIndex.compareTo(rIndex);
	    	 }
	     }
	     else
	    	 result = lIndex.compareTo(rIndex);
	     if (mReverse)
	     {
	    	 if (result < 0)
	    		 result = 1;
	    	 else if (result > 0)
	    		 result = -1;
	    	 else
	    		 result = 0;
	     }
	     return result;
	  }
    }
}
