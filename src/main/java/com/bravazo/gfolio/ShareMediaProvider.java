package com.bravazo.gfolio;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves shared photos and videos to other apps. A share task asks for a grant: a content URI
 * (content://AUTHORITY/token/displayName) tied to a MediaSource that opens the media's bytes. The
 * provider answers only URIs it granted in this process; any other URI is refused. The bytes are
 * fetched when the receiving app opens the URI.
 */
public class ShareMediaProvider extends ContentProvider
{
	public static final String AUTHORITY = "com.bravazo.gfolio.sharemedia";

	/**
	 * Opens the bytes of one shared item.
	 */
	public interface MediaSource
	{
		InputStream open(Context context) throws Exception;
	}

	/**
	 * One shared item: its URI and what the provider tells about it. size is -1 when not known.
	 */
	public static final class Grant
	{
		public final Uri uri;
		public final String displayName;
		public final String mimeType;
		public final long size;
		final MediaSource source;

		Grant(Uri uri, String displayName, String mimeType, long size, MediaSource source)
		{
			this.uri = uri;
			this.displayName = displayName;
			this.mimeType = mimeType;
			this.size = size;
			this.source = source;
		}
	}

	private static final Map<String, Grant> sGrants = new ConcurrentHashMap<String, Grant>();

	public static Grant grant(Context context, String displayName, String mimeType, long size, MediaSource source)
	{
		String token = UUID.randomUUID().toString();
		Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(token).appendPath(displayName).build();
		Grant grant = new Grant(uri, displayName, mimeType, size, source);
		sGrants.put(token, grant);
		return grant;
	}

	/**
	 * The MIME type for the name's extension (e.g. "a.png" gives image/png), or fallback.
	 */
	public static String mimeTypeForName(String name, String fallback)
	{
		int dot = name.lastIndexOf('.');
		if (dot >= 0 && dot < name.length() - 1)
		{
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
			if (type != null)
				return type;
		}
		return fallback;
	}

	public static Intent buildSendIntent(Context context, Grant grant)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(grant.mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, grant.uri);
		intent.setClipData(ClipData.newUri(context.getContentResolver(), grant.displayName, grant.uri));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	/**
	 * One intent for all the grants. Its type is their common type, e.g. image/jpeg, or image/*
	 * for mixed images, or * / * for images and videos together.
	 */
	public static Intent buildSendMultipleIntent(Context context, List<Grant> grants)
	{
		ArrayList<Uri> uris = new ArrayList<Uri>();
		ClipData clip = null;
		String type = null;
		for (Grant grant : grants)
		{
			uris.add(grant.uri);
			if (clip == null)
				clip = ClipData.newUri(context.getContentResolver(), grant.displayName, grant.uri);
			else
				clip.addItem(new ClipData.Item(grant.uri));
			type = commonType(type, grant.mimeType);
		}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType(type);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.setClipData(clip);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	private static String commonType(String a, String b)
	{
		if (a == null || a.equals(b))
			return b;
		int slashA = a.indexOf('/');
		int slashB = b.indexOf('/');
		if (slashA > 0 && slashB > 0 && a.substring(0, slashA).equals(b.substring(0, slashB)))
			return a.substring(0, slashA) + "/*";
		return "*/*";
	}

	private static Grant lookup(Uri uri)
	{
		List<String> segments = uri.getPathSegments();
		if (!AUTHORITY.equals(uri.getAuthority()) || segments.isEmpty())
			return null;
		return sGrants.get(segments.get(0));
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Grant grant = lookup(uri);
		if (grant == null)
			return null;
		if (projection == null)
			projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++)
		{
			if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
				row[i] = grant.displayName;
			else if (OpenableColumns.SIZE.equals(projection[i]))
				row[i] = grant.size >= 0 ? grant.size : null;
		}
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		Grant grant = lookup(uri);
		return grant == null ? null : grant.mimeType;
	}

	/**
	 * Opens a granted URI for reading. The media is copied to a file in the cache that is deleted
	 * at once, so the reader gets a seekable descriptor and nothing stays on disk.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		Grant grant = lookup(uri);
		if (grant == null)
			throw new FileNotFoundException("Not shared: " + uri);
		if (!"r".equals(mode))
			throw new FileNotFoundException("Shared media is read-only: " + uri);
		File dir = new File(getContext().getCacheDir(), "share");
		dir.mkdirs();
		File file = new File(dir, UUID.randomUUID().toString());
		try
		{
			try (InputStream in = grant.source.open(getContext()); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[65536];
				int read;
				while ((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			FileNotFoundException notFound = new FileNotFoundException("Unable to open " + uri + ": " + e);
			notFound.initCause(e);
			throw notFound;
		}
		finally
		{
			file.delete();
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("Shared media is read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("Shared media is read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("Shared media is read-only");
	}
}
