/*
 * Supplies album and image rows to an Android list or grid, either as thumbnail tiles or as list
 * rows with a title, size and date, and keeps a per-position selection set that can be saved to
 * preferences. The constructor and setAlbums keep an unfiltered array beside a shown array that
 * filter() derives, and every position used by the view and selection methods indexes the shown
 * array. Each view that starts a thumbnail load records its task in a map keyed by the view's hash
 * code, so recycling that view or calling cancel() stops the stale load. Two selection schemes
 * share m_selections: sync saves the ids of unselected albums, and slideshow saves the ids of
 * selected albums, each under a preference key suffixed with the current user.
 */
package com.bravazo.gfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.DLNAThumbGetImageAsyncTask;
import com.bravazo.gfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.gfolio.tasks.SMBThumbGetImageAsyncTask;
import com.bravazo.gfolio.tasks.ThumbGetImageAsyncTask;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.util.TimeZone;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class AlbumListAdapter extends BaseAdapter {
	private Activity m_parent = null;
	private Bravazo m_bravazo = null;
	/**
	 * Full list as last supplied; m_albums is either this same reference or a filtered copy of it.
	 */
	private SnapImage[] m_originalAlbums = null;
	private SnapImage[] m_albums = null;
	/**
	 * Parses timestamps shaped like yyyy-MM-ddTHH:mm:ss.SSS followed by a literal Z; the date
	 * fields come from the albums' createdDate or modifiedDate strings.
	 */
	private SimpleDateFormat m_dateParser = null;
	/**
	 * Medium-style date format in the device's default locale, used for every date shown in list
	 * rows.
	 */
	private DateFormat      m_formatter = null;
	private boolean         m_select = false;
	private String          m_filter = "";
	/**
	 * Selection set keyed by position in m_albums; values are always null, so only the presence of
	 * a key matters.
	 */
	private HashMap<Integer, Integer> m_selections = new HashMap<Integer, Integer>();

    /**
     * Pending thumbnail loads keyed by the hash code of the view they draw into; soft references
     * let a finished task be collected without removing its entry.
     */
    private HashMap<Integer, SoftReference<ICancelTask>> m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();

	
	/**
	 * Delegates with select and skipFilter both false, so the current search-field text is applied
	 * at once.
	 */
	public AlbumListAdapter(Activity parent, Bravazo bravazo, SnapImage[] albums) {
		this(parent, bravazo, albums, false, false);
	}

	public AlbumListAdapter(Activity parent, Bravazo bravazo, SnapImage[] albums, boolean select, boolean skipFilter) {
		m_parent = parent;
		m_bravazo = bravazo;
		m_albums = albums;
		m_originalAlbums = albums;
		m_dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The Z in the pattern is quoted and therefore not parsed as a zone, so the zone is fixed
        // to GMT here to read the timestamps as UTC.
        m_dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        m_formatter = DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
        m_select = select;
        // In select mode every position starts out selected.
        if (m_select) {
			for (int i = 0; i < m_albums.length; i++)
				m_selections.put(i, null);
		}
        // Only browsing adapters pick up the text already in the search field, so a rebuilt
        // adapter keeps the user's query; the lookup returns null when the parent layout has no
        // such field.
        if (!select && !skipFilter) {
		    EditText et = (EditText) parent.findViewById(R.id.searchField);
		    if (et != null)
		        filter(et.getText().toString());
        }
	}
	
	public SnapImage[] getAlbums() {
	    return m_albums;
	}
	
	/**
	 * Returns true only when the new array has the same length and the same ids in the same order
	 * as the previous unfiltered array; for example ids [a,b] replaced by [b,a] gives false. The
	 * albums argument must be non-null because its length is read.
	 */
	public boolean setAlbums(SnapImage[] albums) {
		boolean same = true;
		if (m_originalAlbums != null && m_originalAlbums.length == albums.length) {
			for (int i = 0; i < m_originalAlbums.length; i++) {
				if (!m_originalAlbums[i].get("id").equals(albums[i].get("id"))) {
					same = false;
					break;
				}
			}
			
		}
		else
			same = false;

		m_originalAlbums = albums;
		m_albums = albums;
		String filter = m_filter;
		// Clearing m_filter defeats the unchanged-query early return in filter(), so the previous
		// query is reapplied to the new array; with an empty query that early return still fires
		// and no change notification is sent from here.
		m_filter = "";
		filter(filter);
		return same;
	}
	/**
	 * Matching is case-insensitive: for the query "Beach", "beach" is found in the title "Summer
	 * Beach". A whitespace-only query restores the full list, and a query equal to the current one
	 * returns without notifying.
	 */
	public void filter(String filter) {
	    filter = filter.toLowerCase();
	    if (filter.equals(m_filter))
	        return;
	    if (filter.trim().equals("")) {
	        m_filter = "";
	        m_albums = m_originalAlbums;
	    }
	    else {
	        m_filter = filter;
	        List<SnapImage> filteredList = new ArrayList<SnapImage>();
	        for (SnapImage image : m_originalAlbums) {
	            String title = (String)image.get("title");
	            // The created date is tested only when the title fails, so an item is added at
	            // most once.
	            if (title != null && title.toLowerCase().contains(filter))
	                filteredList.add(image);
	            else {
	                String date = (String)image.get("createdDate");
	                if (date != null && date.toLowerCase().contains(filter))
	                    filteredList.add(image);
	            }
	        }
	        
	        m_albums = new SnapImage[filteredList.size()];
	        filteredList.toArray(m_albums);
	    }
	    notifyDataSetChanged();
	}
	public int getCount() {
		return m_albums.length;
	}

	public Object getItem(int pos) {
		return m_albums[pos];
	}

	/**
	 * The id comes from the item's hash code, not its position, so it follows the item through
	 * filtering.
	 */
	public long getItemId(int pos) {
		return m_albums[pos].hashCode();
	}

	/**
	 * Builds a grid tile: the image sized to the column width, a caption for albums only, and a
	 * video marker.
	 */
	public View getThumbnailView(int position, View convertView, ViewGroup parent) {
	        // convertView will be non-null if we are reusing a view that has scrolled off
		if (convertView != null) {
            SoftReference<ICancelTask> task = m_viewTaskMap.remove(convertView.hashCode());
            if (task != null) {
                ICancelTask t = task.get();
                if (t != null)
                    t.cancel(true);
            }
		}
		
		SnapImage album = m_albums[position];

        // A recycled view without a caption came from another layout and cannot be reused as a
        // tile, so a fresh tile is inflated.
        if (convertView == null || convertView.findViewById(R.id.caption) == null) {
                LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.albumthumbnail, null);
        }
            
        convertView.setId(position);

            ImageView iv = (ImageView)convertView.findViewById(R.id.albumimage);
            // The cast holds because getView calls this method only when the parent is a
            // SelectAlbumActivity; the height is three quarters of the width, so a column of 200
            // gives 150.
            int cw = ((SelectAlbumActivity)m_parent).getColumnWidth();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cw, (int)(cw * .75));
            iv.setLayoutParams(lp);
            // Clearing the bitmap keeps a recycled tile from showing its previous image while the
            // new one loads.
            iv.setImageBitmap(null);
            TextView tv = (TextView)convertView.findViewById(R.id.caption);
            tv.setTextColor(m_parent.getResources().getColor(R.color.thumbnail_text_color));
            boolean fetchThumbnail = true;
            if (album instanceof SnapAlbum || album.isAlbum()) {
                    tv.setText((String)m_albums[position].get("title"));
            }
            else {
                tv.setText("");
            }
            ImageView video = (ImageView)convertView.findViewById(R.id.video);
            if ("video".equals(album.get("type")))
                video.setVisibility(View.VISIBLE);
            else
                video.setVisibility(View.GONE);
            
        	try {
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
        		// The session value stored under the id plus "RANDOM" picks the image source:
        		// "FOLDER" shows the folder icon, any other non-null value tries the album cache,
        		// and null leads straight to a fetch.
        		String randomAlbumId = SDKHelper.getSessionString(m_parent, album.get("id") + "RANDOM");
        		if (randomAlbumId != null && randomAlbumId.equals("FOLDER")) {
        			iv.setImageResource(R.drawable.folder);
        			fetchThumbnail = false;
        		}
        		else if (randomAlbumId != null) {
            			Bitmap bmp = m_bravazo.checkAlbumCache((String)album.get("id"));
        				if (bmp != null) {
            				fetchThumbnail = false;
        	                iv.setImageBitmap(bmp);
        		}
        		}
        	}
        	catch (Throwable t){t.printStackTrace();}
        	
            if (fetchThumbnail) {
            	ICancelTask task = null;
            	// Albums, whether typed as SnapAlbum or converted with toAlbum(), go through the
            	// album image task; other items use a per-item thumbnail task.
            	if (album instanceof SnapAlbum)
                    task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, iv, (SnapAlbum)album);
            	else if (album.isAlbum()) {
                    task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, iv, album.toAlbum());
            	}
            	else {
                    // For plain items a holder album carries the starting location as its id, from
                    // the session (default "root"), or from the local-tab helper when the local,
                    // network or DLNA tab is active, along with the matching source type.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
                    String startingLocation = SDKHelper.getSessionString(m_parent, "startingLocation", "root");
                    SnapAlbum holder = new SnapAlbum();
                        if (LocalTabHelper.isLocalPhotos(m_parent)) {
                                startingLocation = LocalTabHelper.getLocalStartingLocation(m_parent, "root");
                                holder.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_LOCAL);
                        }
                        else if (LocalTabHelper.isNetworkPhotos(m_parent)) {
                                startingLocation = LocalTabHelper.getLocalStartingLocation(m_parent, "root");
                                holder.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_NETWORK);
                        }
                        else if (LocalTabHelper.isDLNAPhotos(m_parent)) {
                                startingLocation = LocalTabHelper.getLocalStartingLocation(m_parent, "root");
                                holder.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_DLNA);
                        }
                    holder.put ("id", startingLocation);
                        // The loader follows the item's own data: network items use the SMB task,
                        // DLNA items the DLNA task, and any other the generic thumbnail task.
                        if (PhotoUtils.isNetwork(album.m_data))
                                task = new SMBThumbGetImageAsyncTask (m_parent, m_bravazo, iv, holder, album, "album", 0, false);
                        else if (PhotoUtils.isDLNA(album.m_data))
                                task = new DLNAThumbGetImageAsyncTask (m_parent, m_bravazo, iv, holder, album, "album", 0, false);
                        else
                                task = new ThumbGetImageAsyncTask (m_parent, m_bravazo, iv, holder, album, "album", 0, false);
                }
                // A task already stored under the same hash code is cancelled so only one load
                // targets this view.
                SoftReference<ICancelTask> old = m_viewTaskMap.put(convertView.hashCode(), new SoftReference<ICancelTask>(task));
                if (old != null) {
                    ICancelTask t = old.get();
                    if (t != null)
                        t.cancel(true);
                }
                // The task is registered before it runs, so a recycle or cancel() that comes
                // afterwards can reach it.
                task.execute();
            }
            return convertView;
	}
	/**
	 * Builds a list row with a check box, image, title, size line and date line; grid mode outside
	 * select mode in a SelectAlbumActivity goes to the tile builder instead.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		if (!LocalTabHelper.isList(m_parent) && !m_select && m_parent instanceof SelectAlbumActivity) {
			return getThumbnailView(position, convertView, parent);
		}
		
		// convertView will be non-null if we are reusing a view that has scrolled off
		if (convertView != null) {
            SoftReference<ICancelTask> task = m_viewTaskMap.remove(convertView.hashCode());
            if (task != null) {
                ICancelTask t = task.get();
                if (t != null)
                    t.cancel(true);
            }
		}
		
		SnapImage album = m_albums[position];

	    View row;
	    // A recycled view is reused only if it has the check box; a tile from grid mode lacks it
	    // and is replaced by a freshly inflated row.
	    if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(SharedConstants.isTV(m_parent) ? R.layout.albumtv : R.layout.album, null);
	    }
	    else {
	        row = convertView;
	    }

	    CheckBox check = (CheckBox)row.findViewById(R.id.check);
	    if (check == null) {
	        LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(SharedConstants.isTV(m_parent) ? R.layout.albumtv : R.layout.album, null);
	        check = (CheckBox)row.findViewById(R.id.check);
	    }
		
	    row.setId(position);

	    if (!m_select) {
			check.setVisibility(View.GONE);
		}
		else {
			// The check box shows whether the position is in m_selections; it is not clickable or
			// focusable, so taps reach the row and selection changes through the toggle methods.
			check.setChecked(m_selections.containsKey(position));
			check.setClickable(false);
			check.setFocusable(false);
		}
	    ImageView iv = (ImageView)row.findViewById(R.id.albumimage);
		iv.setImageBitmap(null);
		boolean fetchThumbnail = true;
		String albumId = (String)album.get("id");
	    try {
                // The "folderup" entry shows the parent-folder icon; the session lookup below
                // still runs and can replace it.
                if ("folderup".equals(albumId)) {
        			fetchThumbnail = false;
                        iv.setImageResource(R.drawable.folderup);
                }
        		String randomAlbumId = SDKHelper.getSessionString(m_parent, album.get("id") + "RANDOM");
        		if ("FOLDER".equals(randomAlbumId)) {
        			fetchThumbnail = false;
        			iv.setImageResource(R.drawable.folder);
        		}
        			else if (randomAlbumId != null) {
        				Bitmap bmp = m_bravazo.checkAlbumCache((String)album.get("id"));
        				if (bmp != null) {
        				fetchThumbnail = false;
                            // List rows show cached images with rounded corners, unlike grid
                            // tiles.
                            iv.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_parent, bmp));
        		}
                }
	    }
	    catch (Throwable t){t.printStackTrace();}
		
	    if (fetchThumbnail) {
        	ICancelTask task = null;
        	if (album instanceof SnapAlbum)
                task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, iv, (SnapAlbum)album);
        	else if (album.isAlbum()) {
                task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, iv, album.toAlbum());
        	}
        	else {
                String startingLocation = SDKHelper.getSessionString(m_parent, "startingLocation", "root");
                SnapAlbum holder = new SnapAlbum();
                    if (LocalTabHelper.isLocalPhotos(m_parent)) {
                            startingLocation = LocalTabHelper.getLocalStartingLocation(m_parent, "root");
                            holder.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_LOCAL);
                    }
                    else if (LocalTabHelper.isNetworkPhotos(m_parent)) {
                            startingLocation = LocalTabHelper.getLocalStartingLocation(m_parent, "root");
                            holder.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_NETWORK);
                    }
                    else if (LocalTabHelper.isDLNAPhotos(m_parent)) {
                            startingLocation = LocalTabHelper.getLocalStartingLocation(m_parent, "root");
                            holder.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_DLNA);
                    }
                    holder.put ("id", startingLocation);
                    if (PhotoUtils.isNetwork(album.m_data))
                            task = new SMBThumbGetImageAsyncTask (m_parent, m_bravazo, iv, holder, album, "album", 0, false);
                    else if (PhotoUtils.isDLNA(album.m_data))
                            task = new DLNAThumbGetImageAsyncTask (m_parent, m_bravazo, iv, holder, album, "album", 0, false);
                    else
                            task = new ThumbGetImageAsyncTask (m_parent, m_bravazo, iv, holder, album, "album", 0, false);
            }
            SoftReference<ICancelTask> old = m_viewTaskMap.put(row.hashCode(), new SoftReference<ICancelTask>(task));
            if (old != null) {
                ICancelTask t = old.get();
                if (t != null)
                    t.cancel(true);
            }
            task.execute();
    }
		
        TextView tv = (TextView)row.findViewById(R.id.albumtext);
        int textColor = m_parent.getResources().getColor(R.color.list_text_color);
        tv.setTextColor(textColor);
        tv.setTextSize(16);
        if ("folderup".equals(albumId))
            tv.setText("Go to parent folder");
        else
            tv.setText((String)m_albums[position].get("title"));

        Integer index = prefs.getInt("a_" + albumId, -1);
        
		
		// The modified date is preferred; when the stored sort setting for the active tab is 6,
		// the created date is used.
		String date = (String)album.get("modifiedDate");	// prefer modified date
	    int sortAlbums = prefs.getInt(LocalTabHelper.sortAlbumsVariable(m_parent, LocalTabHelper.activeTab(m_parent)), SnapAlbum.defaultSort(m_parent));
	    if (sortAlbums == 6)
	    	date = (String)album.get("createdDate");	// created date is date taken

        TextView tv2 = (TextView)row.findViewById(R.id.albumsubtext2);
        tv2.setTextColor(Color.GRAY);
        tv2.setTextSize(12);
        // When the NFOLIO constant is set, the size line is kept visible but blank.
        if (Constants.NFOLIO) {
		    tv2.setText("");
	        tv2.setVisibility(View.VISIBLE);
        }
        else {
                Long l = (Long)album.get("size");
                // A readable size is shown only for a positive byte count; a missing or zero size
                // leaves the line blank.
                if (l != null && l > 0) {
                        tv2.setVisibility(View.VISIBLE);
                        tv2.setText(SystemUtils.convertBytesToReadableSize(l));
                }
                else {
                        tv2.setText("");
                tv2.setVisibility(View.VISIBLE);
                }
        }
        tv = (TextView)row.findViewById(R.id.albumsubtext);
        tv.setTextColor(Color.GRAY);
        // Without a string date the row falls back to epoch-millisecond values, date_taken_long
        // under sort setting 6 and date_long otherwise; a missing or non-positive value leaves the
        // line blank.
        if (date == null) {
            Long datel;
            if (sortAlbums == 6)
                datel = (Long)album.get("date_taken_long");
            else
                datel = (Long)album.get("date_long");
        	if (datel != null && datel > 0) {
                Date epochDate = new Date(datel);
	            tv.setText(m_formatter.format(epochDate));
                tv.setVisibility(View.VISIBLE);
        	}
        	else {
	            tv.setText("");
                tv.setVisibility(View.VISIBLE);
        	}
        }
        else {
            tv.setVisibility(View.VISIBLE);
            // A date string that does not match the parser pattern leaves the line blank.
            try {
                Date d = m_dateParser.parse(date);
                tv.setText(m_formatter.format(d));
            }
            catch (Throwable t) {
                t.printStackTrace();
                tv.setText("");
                tv.setVisibility(View.VISIBLE);
            }
        }
        
	    return row;
	}
	
	/**
	 * Marks every shown position selected; save also writes the sync deselection list, which then
	 * becomes empty.
	 */
	public void selectAll(boolean save) {
		for (int i = 0; i < m_albums.length; i++)
			m_selections.put(i, null);
		if (save) {
			saveDeselections();
		}
	}
	
	/**
	 * Clears the set and always saves, so every shown album is written as deselected.
	 */
	public void deselectAll() {
		m_selections.clear();
		saveDeselections();
	}

	/**
	 * Flips one position and saves the whole deselection list right away.
	 */
	public void toggleSelection(int position) {
		if (m_selections.containsKey(position))
			m_selections.remove(position);
		else
			m_selections.put(position, null);
		saveDeselections();
	}
	
	/**
	 * Starts from all selected, then removes the positions whose ids are stored as deselected.
	 */
	public void loadDeselections() {
		selectAll(false);
		AlbumListAdapter.load(m_parent, m_selections, m_albums);
	}
	
	/**
	 * Builds an id-to-position map over the array (with duplicate ids the last position wins),
	 * then splits the stored comma list; a value with no comma is treated as one id. Stored ids
	 * that are not in the array are skipped in the comma case.
	 */
	public static void load(Context context, HashMap<Integer, Integer> selections, SnapImage[] albums) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		String syncAlbums = prefs.getString("syncAlbums" + (currentUser != null ? currentUser : ""), "");
		if (syncAlbums != null && syncAlbums.length() > 0) {
			HashMap<String, Integer> selectionPositions = new HashMap<String, Integer>();
			int pos = 0;
			for (SnapImage album : albums) {
				String id = (String)album.get("id");
				selectionPositions.put(id, pos);
				pos++;
			}
			int index = syncAlbums.indexOf(',');
			if (index == -1) {
				Integer position = selectionPositions.get(syncAlbums);
				selections.remove(position);
			}
			else {
				StringTokenizer st = new StringTokenizer(syncAlbums, ",");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					Integer position = selectionPositions.get(token);
					if (position != null) {
						selections.remove(position);
					}
				}
			}
		}
	}
	
	/**
	 * Writes the ids of every unselected position in the shown array as a comma list; for three
	 * albums with only the second selected, "idA,idC". When all are selected the value is empty,
	 * which load() treats as nothing deselected.
	 */
	public void saveDeselections() {
		String syncAlbums = "";
		// Iterates the current, possibly filtered, array, so albums hidden by a filter are left
		// out of the saved value.
		for (int i = 0; i < m_albums.length; i++) {
			if (!m_selections.containsKey(i)) {
				String id = (String)m_albums[i].get("id");
				if (syncAlbums.length() == 0)
					syncAlbums = String.valueOf(id);
				else
					syncAlbums += "," + id;
			}
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		String currentUser = prefs.getString("currentUser", null);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("syncAlbums" + (currentUser != null ? currentUser : ""), syncAlbums);
		SDKHelper.commit(editor);
	}
	
	/**
	 * Same as selectAll, but saves to the slideshow key for the active tab.
	 */
	public void slideshowSelectAll(boolean save) {
		for (int i = 0; i < m_albums.length; i++)
			m_selections.put(i, null);
		if (save) {
			slideshowSave();
		}
	}
	
	/**
	 * Clears every selection; with save false the empty set is not written, which slideshowLoad
	 * relies on before it loads.
	 */
	public void slideshowDeselectAll(boolean save) {
		m_selections.clear();
		if (save) {
			slideshowSave();
		}
	}

	/**
	 * Flips one position and saves the slideshow selection right away.
	 */
	public void slideshowToggleSelection(int position) {
		if (m_selections.containsKey(position))
			m_selections.remove(position);
		else
			m_selections.put(position, null);
		slideshowSave();
	}
	
	/**
	 * Starts from nothing selected, then adds the positions whose ids are stored for the active
	 * tab.
	 */
	public void slideshowLoad() {
		slideshowDeselectAll(false);
		slideshowLoad(m_parent, m_selections, m_albums, LocalTabHelper.activeTab(m_parent));
	}
	
	/**
	 * The inverse of load(): matched ids are added rather than removed, and the key comes from the
	 * tab-specific selected-album name plus the current user.
	 */
	public static void slideshowLoad(Context context, HashMap<Integer, Integer> selections, SnapImage[] albums, int activeTab) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentUser = prefs.getString("currentUser", null);
		String selectedAlbums = prefs.getString(LocalTabHelper.selectedAlbumVariable(context, activeTab) + (currentUser != null ? currentUser : ""), "");
		if (selectedAlbums != null && selectedAlbums.length() > 0) {
			HashMap<String, Integer> selectionPositions = new HashMap<String, Integer>();
			int pos = 0;
			for (SnapImage album : albums) {
				String id = (String)album.get("id");
				selectionPositions.put(id, pos);
				pos++;
			}
			int index = selectedAlbums.indexOf(',');
			if (index == -1) {
				Integer position = selectionPositions.get(selectedAlbums);
				selections.put(position, null);
			}
			else {
				StringTokenizer st = new StringTokenizer(selectedAlbums, ",");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					Integer position = selectionPositions.get(token);
					if (position != null) {
						selections.put(position, null);
					}
				}
			}
		}
	}
	
	/**
	 * Writes the ids of the selected positions in the shown array, comma separated, under the
	 * active tab's key; with none selected the stored value is empty.
	 */
	public void slideshowSave() {
		String selectedAlbums = "";
		for (int i = 0; i < m_albums.length; i++) {
			if (m_selections.containsKey(i)) {
				String id = (String)m_albums[i].get("id");
				if (selectedAlbums.length() == 0)
					selectedAlbums = id;
				else
					selectedAlbums += "," + id;
			}
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		String currentUser = prefs.getString("currentUser", null);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(LocalTabHelper.selectedAlbumVariable(m_parent, LocalTabHelper.activeTab(m_parent)) + (currentUser != null ? currentUser : ""), selectedAlbums);
		SDKHelper.commit(editor);
	}

    /**
     * Cancels every task still reachable and empties the map; entries whose soft reference has
     * been cleared are skipped.
     */
    public void cancel() {
        for (SoftReference<ICancelTask> f : m_viewTaskMap.values()) {
            if (f != null) {
                ICancelTask task = f.get();
                if (task != null) {
                    task.cancel(true);
                }
            }
        }
        m_viewTaskMap.clear();
    }
}
