/*
 * Backs a list of an album's images and folders, one row per entry, with a text filter over name,
 * description and created date. The constructor keeps the unfiltered array and may filter at once
 * from the activity's search field; filter and setImages replace the shown array and notify the
 * list. getView binds each row: a cached thumbnail is shown at once, otherwise a background loader
 * starts and is recorded against the row view's hash, so reusing that view or calling cancel stops
 * it. The two subtext lines show file size and a date chosen by the sort preference.
 */
package com.bravazo.gfolio.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.ViewHolder;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.DLNAThumbGetImageAsyncTask;
import com.bravazo.gfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.gfolio.tasks.SMBThumbGetImageAsyncTask;
import com.bravazo.gfolio.tasks.ThumbGetImageAsyncTask;
import com.bravazo.sharedlibrary.FavoriteUi;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.util.TimeZone;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ListItemAdapter extends BaseAdapter
{
	private static final long	MB			= 1024 * 1024;
	private Activity				m_parent	= null;
	private Bravazo				m_bravazo	= null;

	private SnapAlbum				m_album		= null;
	/**
	 * The unfiltered array as given; m_images is either this same array or a filtered copy of it.
	 */
	private SnapImage[]				m_originalImages	= null;
	private SnapImage[]					m_images	= null;
	/**
	 * Parses "modifiedDate" strings as UTC timestamps; m_formatter renders the result in the
	 * locale's medium date style.
	 */
	private SimpleDateFormat		m_dateParser = null;
	private DateFormat				m_formatter  = null;
	private boolean					m_select = false;
	private String					m_filter = "";
	/**
	 * In select mode the constructor fills this with one key per image index, each mapped to null.
	 */
	private HashMap<Integer, Integer> m_selections = new HashMap<Integer, Integer>();
	/**
	 * Keyed by the row view's hashCode. Soft references can be cleared by the garbage collector,
	 * after which that task can no longer be cancelled from here.
	 */
	private HashMap<Integer, SoftReference<ICancelTask>> 	m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();
	
	public ListItemAdapter(Activity parent, Bravazo bravazo, SnapAlbum album, SnapImage[] images)
	{
		// Not in select mode and with filtering on, so the current search field text is applied.
		this(parent, bravazo, album, images, false, false);
	}
	public ListItemAdapter(Activity parent, Bravazo bravazo, SnapAlbum album, SnapImage[] images, boolean select, boolean nofilter)
	{
		m_parent = parent;
		m_bravazo = bravazo;
		m_album = album;
		m_images = images;
		m_originalImages = images;
		m_dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		m_dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
		m_formatter = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);

		m_select = select;
		// Only the images present at construction get selection keys; setImages does not add more.
		if (m_select)
		{
			for (int i = 0; i < m_images.length; ++i)
				m_selections.put(i, null);
		}
		// Reads the search field only if the parent's layout has one, so the list opens already
		// matching the current query.
		if (!m_select && !nofilter)
		{
			EditText tf = m_parent.findViewById(R.id.searchField);
			if (tf != null)
			{
				String name = tf.getText().toString();
				filter(name);
			}
		}
	}

	public SnapAlbum getAlbum()
	{
		return m_album;
	}
	public SnapImage[] getImages()
	{
		return m_images;
	}
	public void setImages(SnapImage[] images)
	{
		m_originalImages = images;
		m_images = m_originalImages;
		// m_filter is reset first because filter() returns early when the query is unchanged;
		// without this a "beach" filter would leave the new array unfiltered. With an empty
		// filter, filter("") also returns early and notifyDataSetChanged is not called.
		String filter = m_filter;
		m_filter = "";
		filter(filter);
	}
	public String getFilter()
	{
		return m_filter;
	}
	public void filter(String filter)
	{
		// Lowercased before comparing, so "Beach" after "beach" does no work and sends no
		// notification. A blank query restores the full array, but a non-blank one is kept
		// untrimmed, so surrounding spaces take part in matching.
		filter = filter.toLowerCase();
		if (!filter.equals(m_filter))
		{
			if (filter.trim().equals(""))
			{
				m_filter = "";
				m_images = m_originalImages;
			}
			else
			{
				m_filter = filter;
				List<SnapImage>	images = filter(Arrays.asList(m_originalImages), m_filter);
		        m_images = new SnapImage[images.size()];
		        images.toArray(m_images);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Case-insensitive substring match that lowercases only the image fields, so callers must pass
	 * a lowercase query. Name, then description, then createdDate are tried; each image is added
	 * at most once and the input order is kept.
	 */
	public static List<SnapImage>	filter(List<SnapImage> images, String query)
	{
		List<SnapImage>	filtered = new ArrayList<SnapImage>();

		for (SnapImage image : images)
		{
			String name = (String)image.get("name");
			if (name != null && name.toLowerCase().contains(query))
				filtered.add(image);
			else
			{
				String description = (String)image.get("description");
				if (description != null && description.toLowerCase().contains(query))
					filtered.add(image);
				else
				{					
					String date  = (String)image.get("createdDate");
					if (date != null && date.toLowerCase().contains(query))
						filtered.add(image);					
				}
			}
		}
		return filtered;
	}

	@Override
	public int getCount()
	{
		return m_images.length;
	}

	@Override
	public Object getItem(int index)
	{
		return m_images[index];
	}

	@Override
	public long getItemId(int index)
	{
		// Uses the image object's hash, not the position, as the row id.
		return m_images[index].hashCode();
	}

	@SuppressLint({
			"InflateParams",
			"NewApi"
	})
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// A recycled row may still have a loader running for the item it showed before; it is
		// cancelled so it stops working for a view that now shows another item.
		if (view != null)
		{
			SoftReference<ICancelTask> taskref = m_viewTaskMap.remove(view.hashCode());
			if (taskref != null)
			{
				ICancelTask task = taskref.get();
				if (task != null)
					task.cancel(true);
			}
		}
		
		SnapImage image = m_images[position];
		if (view == null)
		{
			LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(SharedConstants.isTV(m_parent) ? R.layout.listitemtv : R.layout.listitem, null);
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);
		}
		// The row id is set to the position in the currently filtered array.
		view.setId(position);

		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		// Clears the bitmap left from the row's previous item before the new one is chosen.
		imageView.setImageBitmap(null);
		String type = (String) m_images[position].get("type");
		// Multiselect is only possible when the parent is a ThumbnailActivity.
		boolean multiselect = m_parent instanceof ThumbnailActivity && ((ThumbnailActivity) m_parent).isMultiselect();
		boolean albumType = "folder".equals(type);
		if (!albumType)
		{
			if ("folder".equals(image.get("type")))
				albumType = true;
		}
		ImageView localFavoriteIndicator = null;
		{
			final int overlayId = R.id.favoriteLocal;
			FrameLayout imageLayout = (FrameLayout) view.findViewById(R.id.imageLayout);
			localFavoriteIndicator = imageLayout.findViewById(overlayId);
			if (localFavoriteIndicator == null)
			{
				localFavoriteIndicator = FavoriteUi.createThumbnailIndicator(m_parent);
				imageLayout.addView(localFavoriteIndicator);
			}
			// Folders never show the local favorite mark.
			boolean localFavorite = !albumType && m_parent instanceof ThumbnailActivity && ((ThumbnailActivity) m_parent).isFavorite((String) image.get("id"));
			FavoriteUi.bindThumbnailIndicator(localFavoriteIndicator, localFavorite);
		}
		
		if (type.equals("folder"))
		{
			imageView.setImageResource(R.drawable.folder);
			imageView.setVisibility(View.VISIBLE);
			// With "folderThumbnail" off (default on), every folder, including the parent-folder
			// entry, keeps the plain folder icon.
			boolean folderThumbnail = PreferenceManager.getDefaultSharedPreferences(m_parent).getBoolean("folderThumbnail", true);
			if ("folderup".equals(image.get("id")))
			{
				if (folderThumbnail)
					imageView.setImageResource(R.drawable.folderup);
			}
			else
			{
				if (folderThumbnail)
				{
					String id = (String) m_images[position].get("id");
					Bitmap bitmap = m_bravazo.checkAlbumCache(id);
					// A recycled cached bitmap counts as a miss; the folder icon stays as
					// placeholder while the loader runs.
					if (bitmap == null || bitmap.isRecycled())
					{
						ICancelTask t = new GetAlbumImageAsyncTask(m_parent, m_bravazo, imageView, image.toAlbum());
						imageView.setImageResource(R.drawable.folder);
						m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(t));
						t.execute();
					}
					else
						imageView.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_parent, bitmap));
				}
			}
		}
		else
		{
			Bitmap bitmap = null;
			try
			{
				// The thumbnail name swaps a ".jpg" ending for "-Ti.jpg": "IMG_1.jpg" becomes
				// "IMG_1-Ti.jpg", while "IMG_1.png" becomes "IMG_1.png-Ti.jpg", before
				// conformFilename adjusts it.
				String id = (String) image.get("id");
				if (id.endsWith(".jpg"))
					id = id.substring(0, id.lastIndexOf('.'));
				id += "-Ti.jpg";
	
				// Thumbnails live under ".<albumId>/.<imageId>/" unless NEW_DIRECTORIES puts them
				// at the photo root.
				String directory = "." + m_album.get("id") + "/." + image.get("id") + "/";
				if (Constants.NEW_DIRECTORIES)
					directory = "";
	
				File directories = SDKHelper.getPhotoFile(m_parent, directory);
	
				File file = new File(directories, PhotoUtils.conformFilename(id, image.m_data, true));
				File filepath = SDKHelper.getExistingPhotoFile(m_parent, directory + file.getName());
				bitmap = m_bravazo.checkCache(filepath.getAbsolutePath());
			}
			catch (Throwable t)
			{
	
			}
			
			// Any failure while building the path above leaves bitmap null, so that row falls
			// through to starting a loader.
			if (bitmap != null && !bitmap.isRecycled())
			{
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
				// On a cache hit the favorite mark is revealed at once, except in multiselect
				// mode.
				if (!multiselect)
					FavoriteUi.revealThumbnailIndicator(localFavoriteIndicator);
			}
			else
			{
				// The loader is chosen by source: network items use SMB, DLNA albums use the album
				// loader, other DLNA items the DLNA thumbnail loader, everything else the local
				// one.
				ICancelTask task = null;
				if (PhotoUtils.isNetwork(image.m_data))
					task = new SMBThumbGetImageAsyncTask(m_parent, m_bravazo, imageView, m_album, image, "album", 0, true);
				else if (PhotoUtils.isDLNA(image.m_data))
				{
					if (image.isAlbum())
						task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, imageView, image.toAlbum());
					else
						task = new DLNAThumbGetImageAsyncTask(m_parent, m_bravazo, imageView, m_album, image, "album", 0, true);
				}
				else
					task = new ThumbGetImageAsyncTask(m_parent, m_bravazo, imageView, m_album, image, "album", 0, true);
				// Registered before execute so a recycle or cancel() can reach the task from its
				// start.
				m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
				task.execute();
			}
		}
		ImageView check = (ImageView) view.findViewById(R.id.check);
		if (multiselect)
		{
			// Selection is asked by position, which refers to the filtered array when a filter is
			// active.
			boolean highlight = ((ThumbnailActivity) m_parent).isSelected(position);
			if (highlight)
			{
				check.setVisibility(View.VISIBLE);
				check.setImageResource(R.drawable.ic_checkmark);
			}
			else
			{
				check.setVisibility(View.GONE);
				check.setImageDrawable(null);
			}
		}
		else
			check.setVisibility(View.GONE);

		// A blank name falls back to the description; the parent-folder entry always gets a fixed
		// label.
		String text = (String) m_images[position].get("name");
		if (text == null || text.trim().equals(""))
			text = (String) m_images[position].get("description");
		if ("folderup".equals(image.get("id")))
			text = "Back to parent folder";

		TextView albumtext = (TextView) view.findViewById(R.id.albumtext);
		albumtext.setTextColor(m_parent.getResources().getColor(R.color.list_text_color));
		albumtext.setTextSize(15);
		albumtext.setText(text);

        // A fresh holder is attached to the image view on each bind, and the row's tag is the
        // image view, not the holder.
        ViewHolder holder = new ViewHolder();
		imageView.setTag(holder);
		holder.m_checkBox = check;
		holder.m_localFavoriteIndicator = localFavoriteIndicator;
		view.setTag(imageView);

		// The play overlay is created once per row view, 48 units scaled by scaleToDPI and
		// centered, then only toggled on later binds.
		ImageView videoPlay = (ImageView) view.findViewById(R.id.video);
		if (videoPlay == null)
		{
			FrameLayout imageLayout = (FrameLayout) view.findViewById(R.id.imageLayout);
			
			int size = SDKHelper.scaleToDPI(m_parent, 48);
			videoPlay = new ImageView(m_parent);
			videoPlay.setId(R.id.video);
			videoPlay.setAdjustViewBounds(true);
			videoPlay.setMaxHeight(size);
			videoPlay.setMaxWidth(size);
			videoPlay.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
			videoPlay.setImageResource(R.drawable.ic_play_circle);
			imageLayout.addView(videoPlay);
		}
		if ("video".equals(type))
			videoPlay.setVisibility(View.VISIBLE);
		else
			videoPlay.setVisibility(View.GONE);
		holder.m_video = videoPlay;
			
		// The play overlay may be added after the favorite mark, so the mark is raised again to
		// stay on top.
		localFavoriteIndicator.bringToFront();

		TextView albumsubtext = (TextView) view.findViewById(R.id.albumsubtext);
		albumsubtext.setTextColor(Color.GRAY);
		albumsubtext.setTextSize(13);
		Long fileSize = (Long) image.get("size");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		int ratio = prefs.getInt("a_" + image.get("id"), -1);
		// A missing or non-positive size gives an empty first subtext line.
		if (fileSize == null || fileSize <= 0)
		{
			albumsubtext.setText("");
			albumsubtext.setVisibility(View.VISIBLE);
		}
		else
		{
			albumsubtext.setVisibility(View.VISIBLE);
			albumsubtext.setText(SystemUtils.convertBytesToReadableSize(fileSize));
		}

		TextView albumsubtext2 = (TextView) view.findViewById(R.id.albumsubtext2);
		albumsubtext2.setTextColor(Color.GRAY);
		albumsubtext2.setTextSize(13);
		// A per-album sort setting wins; otherwise the global one, then SnapAlbum.defaultSort.
		int sorting = prefs.getInt("sortThumbnails" + m_album.get("id"), -1);
		if (sorting == -1)
			sorting = prefs.getInt("sortThumbnails", SnapAlbum.defaultSort(m_parent));
		// With sorting 1 the date taken is shown; any other value prefers the "modifiedDate"
		// string and falls back to "date_long" when it is absent.
		String date = sorting == 1 ? null : (String) image.get("modifiedDate");
		if (date == null)
		{
			Long ldate = sorting == 1 ? SnapImage.getDateTaken(image) : (Long) image.get("date_long");
			if (ldate != null && ldate > 0)
			{
				Date d = new Date(ldate);
				albumsubtext2.setText(m_formatter.format(d));
				albumsubtext2.setVisibility(View.VISIBLE);
			}
			else
			{
				albumsubtext2.setText("");
				albumsubtext2.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			albumsubtext2.setVisibility(View.VISIBLE);
			try
			{
				// An unparseable timestamp prints a stack trace and leaves the date line empty.
				Date d = m_dateParser.parse(date);
				albumsubtext2.setText(m_formatter.format(d));
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				albumsubtext2.setText("");
				albumsubtext2.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}

	public void cancel()
	{
		// Cancels every task still reachable and empties the map, so later recycled rows find
		// nothing to cancel.
		for (SoftReference<ICancelTask> taskref : m_viewTaskMap.values())
		{
			if (taskref != null)
			{
				ICancelTask task = taskref.get();
				if (task != null)
					task.cancel(true);
			}
		}
		m_viewTaskMap.clear();
	}

}
