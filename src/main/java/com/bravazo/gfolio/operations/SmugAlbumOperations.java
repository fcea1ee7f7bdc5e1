/*
 * Manages folders in the user's Google Drive through the Drive client and turns listing results
 * into SmugAlbum maps. Each public Drive call first runs the inherited login, then fetches the
 * client from Account, and maps a null id or "/" to Drive's root alias. create and delete retry a
 * failed request once, get pages through at most three listing requests, and fromJSON filters
 * listed items down to folders. The fixed id INTERESTINGNESS, produced by getShared, makes get
 * list items shared with the user instead of a folder's children.
 */
package com.bravazo.gfolio.operations;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.SmugAlbum;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.storage.Account;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmugAlbumOperations extends SmugBasicOperations
	{
	//----------------------------------------------------------------------------------------------
	public static String create(Context context, Account account, String parent, String title) throws UserException
		{
		// A null parent or "/" means the top of the drive, which the API addresses by the alias
		// root.
		if (parent == null || parent.equals("/"))
			parent = "root";
		// login may call Account.reloadDrive, so the client is fetched only after login has run.
		login(context, account);
		Drive drive = Account.getDrive(context);
		String id = null;
		try
			{
			File f = new File();
			f.setTitle(title);
			// This MIME type is what makes Drive create a folder rather than an empty file, and
			// the folder gets exactly one parent.
			f.setMimeType("application/vnd.google-apps.folder");
			List<ParentReference> parents = new ArrayList<ParentReference>(1);
			ParentReference p = new ParentReference();
			p.setId(parent);
			parents.add(p);
			f.setParents(parents);
			
			Drive.Files.Insert request = drive.files().insert(f);
			// execute returns the created file as the server holds it, so the new id is read from
			// the result rather than from the local object.
			f = request.execute();
			id = f.getId();
			}
		catch (IOException dbe)
			{
			// Only a message mentioning EOFException counts as a dropped connection worth one
			// retry; any other I/O failure is logged and reported as a generic I/O error.
			// String.valueOf keeps a null message from throwing here.
			if (!String.valueOf(dbe.getMessage()).contains("EOFException"))
				{
				SmugMug.log("", dbe);
				throw new UserException(R.string.error_ioexception, dbe);
				}
			else
				{
				// connection was cut off, try once more
				try
					{
					// The retry rebuilds the same metadata as the first attempt, so any change to
					// the folder fields must be made in both places.
					File f = new File();
					f.setTitle(title);
					f.setMimeType("application/vnd.google-apps.folder");
					List<ParentReference> parents = new ArrayList<ParentReference>(1);
					ParentReference p = new ParentReference();
					p.setId(parent);
					parents.add(p);
					f.setParents(parents);
					
					Drive.Files.Insert request = drive.files().insert(f);
					f = request.execute();
					id = f.getId();
					}
				catch (IOException io)
					{
					// A second failure is not retried and, unlike the first, is not logged.
					throw new UserException(R.string.error_ioexception, io);
					}
				}
			}
		// Returns the new folder's Drive id, which callers can pass back as a parent or id.
		return id;
		}
	//----------------------------------------------------------------------------------------------
	public static void delete(Context context, Account account, String id) throws UserException
		{
		// Same id normalization as create.
		if (id == null || id.equals("/"))
			id = "root";
		login(context, account);
		Drive drive = Account.getDrive(context);
		try
			{
			delete(drive, id);
			}
		catch (IOException dbe)
			{
			SmugMug.log("", dbe);
			// A 401 means the access token was refused and an EOFException means the connection
			// dropped; only these two cases get one retry, and everything else becomes a generic
			// I/O error.
			if (String.valueOf(dbe.getMessage()).contains("401") || String.valueOf(dbe.getMessage()).contains("EOFException"))
				{
				// session expired or connection cut off: log in again and retry once
				SDKHelper.deleteSessionTime(context);
				// login decides from the stored session time whether to renew, so that time is
				// cleared first; the Drive client is then reloaded and fetched again so the retry
				// uses the new session.
				login(context, account);
				Account.reloadDrive(context);
				drive = Account.getDrive(context);
				try
					{
					delete(drive, id);
					}
				catch (IOException io)
					{
					// A failure on the retry is final.
					SmugMug.log("", io);
					throw new UserException(R.string.error_ioexception, io);
					}
				}
			else
				{
				throw new UserException(R.string.error_ioexception, dbe);
				}
			}
		}
	//----------------------------------------------------------------------------------------------
	private static void delete(Drive drive, String id) throws IOException
		{
		Drive.Files.Delete request = drive.files().delete(id);
		request.execute();
		}
	//----------------------------------------------------------------------------------------------
	public static JSONArray get(Context context, Account account, String id) throws UserException
		{
		JSONArray files = null;
		try
			{
			// Normalization happens inside the try and before the query is built, so the query
			// always has a concrete id.
			if (id == null || id.equals("/"))
				id = "root";
			login(context, account);
			Drive drive = Account.getDrive(context);
			Drive.Files.List request = drive.files().list();
			// 1000 items per page; with the two follow-up requests below, at most 3000 items are
			// returned and any later pages are dropped.
			request.setMaxResults(1000);
			// nextPageToken must stay in this field list, otherwise the response carries no token
			// and paging stops after the first page.
			request.setFields("items(mimeType,id,title,modifiedDate,createdDate,ownerNames,fileSize,fileExtension,editable,imageMediaMetadata,thumbnailLink,downloadUrl),nextPageToken");
			// The id goes inside quotes in the query, which lists the non-trashed children of that
			// folder.
			request.setQ("'" + id + "' in parents and trashed=false");
			// The pseudo-album id INTERESTINGNESS replaces the query with sharedWithMe, listing
			// items shared with the user instead of a folder's children.
			if (id.equals("INTERESTINGNESS"))
				request.setQ("sharedWithMe");
			FileList fileList = request.execute();
			// The client model is converted through its JSON text so callers get plain org.json
			// objects; getJSONArray throws if items is absent, which ends in the JSONException
			// handler.
			files = new JSONObject(fileList.toString()).getJSONArray("items");
			if (files != null)
				{
				if (fileList.getNextPageToken() != null)
					{
					// Each follow-up page needs a fresh request with the same size, fields and
					// query, plus the token from the previous response.
					request = drive.files().list();
					request.setMaxResults(1000);
					request.setFields("items(mimeType,id,title,modifiedDate,createdDate,ownerNames,fileSize,fileExtension,editable,imageMediaMetadata,thumbnailLink,downloadUrl),nextPageToken");
					request.setQ("'" + id + "' in parents and trashed=false");
					if (id.equals("INTERESTINGNESS"))
						request.setQ("sharedWithMe");
					request.setPageToken(fileList.getNextPageToken());
					fileList = request.execute();
					JSONArray moreFiles = new JSONObject(fileList.toString()).getJSONArray("items");
					if (moreFiles != null)
						{
						try 
							{
							// Items are appended in order; a bad item stops the merge of this page
							// but keeps everything already appended.
							for (int n = 0; n < moreFiles.length(); ++n) 
								files.put(moreFiles.getJSONObject(n));
							}
						catch (JSONException e) 
							{
							SmugMug.log("", e);
							}
						}
					if (moreFiles != null)
						{
						// A third request is made only when the second response again carries a
						// token.
						if (fileList.getNextPageToken() != null)
							{
							request = drive.files().list();
							request.setMaxResults(1000);
							request.setFields("items(mimeType,id,title,modifiedDate,createdDate,ownerNames,fileSize,fileExtension,editable,imageMediaMetadata,thumbnailLink,downloadUrl),nextPageToken");
							request.setQ("'" + id + "' in parents and trashed=false");
							if (id.equals("INTERESTINGNESS"))
								request.setQ("sharedWithMe");
							request.setPageToken(fileList.getNextPageToken());
							fileList = request.execute();
							JSONArray evenMoreFiles = new JSONObject(fileList.toString()).getJSONArray("items");
							if (evenMoreFiles != null)
								{
								try 
									{
									for (int n = 0; n < evenMoreFiles.length(); ++n) 
										files.put(evenMoreFiles.getJSONObject(n));
									}
								catch (JSONException e) 
									{
									SmugMug.log("", e);
									}
								}
							}
						}
					SmugMug.log("returning files count: " + files.length());
					}
				}
			}
		catch (IOException dbe)
			{
			SmugMug.log("", dbe);
			// A 401 is reported as an invalid session and, unlike in delete, is not retried.
			if (String.valueOf(dbe.getMessage()).contains("401"))
				throw new UserException(R.string.error_invalidsession, dbe);
			throw new UserException(R.string.error_ioexception, dbe);
			}
		catch (JSONException js)
			{
			SmugMug.log("", js);
			throw new UserException(R.string.error_json, js);
			}
		return files;
		}
	//----------------------------------------------------------------------------------------------
	public static Object getImages(Account user, int id, String multikey) throws UserException
		{
		return null;
		}
	//----------------------------------------------------------------------------------------------
	public static Object getStats(String authToken, int id, int month, int year) throws UserException
		{
		return null;
		}
	//----------------------------------------------------------------------------------------------
	public static SmugAlbum fromJSON(JSONObject album) throws UserException
		{
		try
			{
			SmugAlbum newAlbum = new SmugAlbum();
			// Anything that is not a folder yields null, so callers must skip null results when
			// converting a listing.
			if (!album.getString("mimeType").equals("application/vnd.google-apps.folder"))
				return null;
			newAlbum.put("type", "folder");
			newAlbum.put("id", album.getString("id"));
			// Titles are URL-decoded, so for example a%20b becomes "a b".
			newAlbum.put("title", Uri.decode(album.getString("title")));
			// modifiedDate and editable are optional, while mimeType, id and title must be present
			// or the method fails.
			if (album.has("modifiedDate"))
				newAlbum.put("modifiedDate", album.getString("modifiedDate"));
			if (album.has("editable"))
				newAlbum.put("editable", album.getBoolean("editable"));
			return newAlbum;
			}
		catch (Throwable e)
			{
			// Catching Throwable means any failure, including a null argument, reaches the caller
			// as error_json.
			SmugMug.log("Exception", e);
			throw new UserException(R.string.error_json, e);
			}
		}
	//----------------------------------------------------------------------------------------------
	public static JSONArray getContacts(Context context, Account user) throws UserException
		{
		return new JSONArray();
		}
	//----------------------------------------------------------------------------------------------
	public static SmugAlbum fromContactJSON(JSONObject contact) throws UserException
		{
		try
			{
			SmugAlbum newAlbum = new SmugAlbum();
			newAlbum.put("contact", true);
			// A contact without user_id, or with it set to JSON null, yields null; the name fills
			// both title and username.
			if (contact.has("user_id") && !contact.isNull("user_id"))
				{
				newAlbum.put("id", contact.getString("user_id"));
				newAlbum.put("title", contact.getString("name"));
				newAlbum.put("username", contact.getString("name"));
				}
			else
				newAlbum = null;
			return newAlbum;
			}
		catch (JSONException e)
			{
			Log.e("gfolio", "JSONException", e);
			throw new UserException(R.string.error_json, e);
			}
		}
	//----------------------------------------------------------------------------------------------
	public static boolean isOtherAlbum(SmugAlbum a)
		{
		String id = (String)a.get("id");
		// True for the five fixed pseudo-album ids, which are not Drive folder ids.
		return "CONTACTS".equals(id) || "FAVORITES".equals(id) || "INTERESTINGNESS".equals(id) ||
					"CONTACTLIST".equals(id) || "GROUPLIST".equals(id);
		}
	//----------------------------------------------------------------------------------------------
	public static SmugAlbum getShared(Context context)
		{
		String title = context.getResources().getString(R.string.set_exploreshared);
		SmugAlbum newAlbum = new SmugAlbum();
		// This is the id that get recognises to switch to the shared-with-me query.
		newAlbum.put("id", "INTERESTINGNESS");
		newAlbum.put("title", title);
		return newAlbum;
		}
	}
