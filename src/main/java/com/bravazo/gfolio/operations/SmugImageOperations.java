/*
 * Wraps Google Drive file calls as the app's image layer. It can list a folder's first child, copy
 * a file into another folder (retrying once when the stream ends early), and move or delete files
 * through the album operations. fromJSON turns a Drive file list into SmugImage maps: it sizes
 * preview links from the screen, keeps folders and known photo and video extensions, and sorts
 * folders first. Each Drive call first runs the inherited login, then takes the client from
 * Account.getDrive. shorten is separate: it asks a URL-shortening service for a short link and
 * falls back to the input URL.
 */
package com.bravazo.gfolio.operations;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SmugAlbum;
import com.bravazo.gfolio.data.SmugImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.storage.Account;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmugImageOperations extends SmugBasicOperations {

	/**
	 * Base request URL for the shortening service; the encoded long URL is appended right after
	 * the trailing "longUrl=".
	 */
	private static final String BITLY_URL = "https://api-ssl.bitly.com/v3/shorten?access_token=YOUR_BITLY_ACCESS_TOKEN&longUrl=";

    /**
     * Returns data.url from the service's JSON reply; on a non-200 status, a missing field or any
     * thrown error it logs and returns the input url unchanged, so callers always get a usable
     * link.
     */
    public static String shorten(String url) {
    	HttpClient client = null;
    	try {
    		client = new DefaultHttpClient();
    		// Uri.encode escapes the long URL so its own '?' and '&' become part of the longUrl
    		// value instead of splitting the outer query.
    		String cmd = BITLY_URL + Uri.encode(url);
    		HttpUriRequest get = new HttpGet(cmd);
    		get.setHeader("Content-Type", "text/plain; charset=UTF-8");
            HttpResponse response = client.execute(get);
            StatusLine sl = response.getStatusLine();
            if (sl.getStatusCode() == HttpStatus.SC_OK) {
    			HttpEntity result = response.getEntity();
				InputStream is = result.getContent();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[512];
				int ret = 0;
				// The whole body is collected in 512-byte chunks first, because JSONObject parses
				// only complete text.
				while ((ret = is.read(buffer)) != -1)
					bos.write(buffer, 0, ret);
				is.close();
				result.consumeContent();
				response.setEntity(null);
                String js = new String(bos.toByteArray(), "UTF-8");
                JSONObject jis = new JSONObject(js);
				SmugMug.log("bitly response: " + jis.toString(3));
                // url is overwritten only when both "data" and "data.url" exist; any other reply
                // shape leaves the original.
                if (jis.has("data")) {
                    JSONObject data = jis.getJSONObject("data");
                    if (data.has("url"))
                        url = data.getString("url");
                }
            }
            else
            	SmugMug.log("error calling bitly: " + sl.getStatusCode());
	    } catch (Throwable t) { SmugMug.log("Error calling bitly", t); }
	    finally {
	    	if (client != null) {
	    		// The client's connection manager is shut down in finally, so each call builds and
	    		// discards its own client even when an error occurred.
	    		try { client.getConnectionManager().shutdown(); } catch (Throwable t) { SmugMug.log("Error calling bitly", t); }
	    	}
	    }
        return url;
    }

	public static void delete(final Context context, final Account account, final String id) throws UserException {
		SmugAlbumOperations.delete(context, account, id);
	}

	/**
	 * copy throws UserException on failure, so the delete of oldAlbumUri runs only after the copy
	 * succeeded. The same oldAlbumUri is the source file id passed to copy.
	 */
	public static void move(final Context context, final Account account, final String newAlbumUri, final String oldAlbumUri, final SmugImage image) throws UserException {
		copy(context, account, newAlbumUri, oldAlbumUri, image);
		SmugAlbumOperations.delete(context, account, oldAlbumUri);
	}

	/**
	 * Copies the Drive file oldAlbumUri into the folder newAlbumUri, titled with the image's
	 * description. The parents list holds just that one folder, so the copy is placed only there.
	 */
	public static void copy(final Context context, final Account account, final String newAlbumUri, final String oldAlbumUri, final SmugImage image) throws UserException {
		try {
			login(context, account);
			File metadata = new File();
			metadata.setTitle((String)image.get("description"));
			List<ParentReference> parents = new ArrayList<ParentReference>();
			ParentReference pr = new ParentReference();
			pr.setId(newAlbumUri);
			parents.add(pr);
			metadata.setParents(parents);
			Drive.Files.Copy copy = Account.getDrive(context).files().copy(oldAlbumUri, metadata);
			copy.execute();
		} catch (IOException e) {
			SmugMug.log("", e);
			// retry once on EOFException; the error is reported if the retry fails
			if (e instanceof EOFException || (e.getMessage() != null && e.getMessage().contains("EOFException"))) {
				try {
					login(context, account);
					File metadata = new File();
					metadata.setTitle((String)image.get("description"));
					List<ParentReference> parents = new ArrayList<ParentReference>();
					ParentReference pr = new ParentReference();
					pr.setId(newAlbumUri);
					parents.add(pr);
					metadata.setParents(parents);
					Drive.Files.Copy copy = Account.getDrive(context).files().copy(oldAlbumUri, metadata);
					copy.execute();
					return;
				} catch (IOException e1) {
				}
			}
			// Every other IOException, and a failed retry, reaches the caller as the error_json
			// UserException.
			throw new UserException(R.string.error_json, e);
		}
	}

    /**
     * page is not used; the whole album is listed through the album operations by the album's
     * "id".
     */
    public static JSONArray getImages(Context context, SmugMug smugMug, final SmugAlbum album, int page) throws UserException {
        Account account = smugMug.getAccount();
		return SmugAlbumOperations.get(context, account, (String) album.get("id"));
    }

    /**
     * Asks Drive for at most one non-trashed child and returns the raw "items" array, which is
     * empty for an empty folder. setFields limits the reply to the fields fromJSON reads.
     */
    public static JSONArray getFirstImage(Context context, Account account, String albumUri) throws UserException {
        try {
        	// null or "/" maps to Drive's "root" alias, e.g. the query becomes "'root' in parents
        	// and trashed=false".
        	if (albumUri == null || albumUri.equals("/"))
        		albumUri = "root";
        	login(context, account);
    		Drive service = Account.getDrive(context);
        	Drive.Files.List list = service.files().list();
        	list.setMaxResults(1);
        	list.setFields("items(mimeType,id,title,modifiedDate,createdDate,ownerNames,fileSize,fileExtension,editable,imageMediaMetadata,thumbnailLink,downloadUrl),nextPageToken");
        	list.setQ("'" + albumUri + "' in parents and trashed=false");
        	// The special id INTERESTINGNESS replaces the parent query with sharedWithMe, listing
        	// files shared with the user instead of a folder's children.
        	if (albumUri.equals("INTERESTINGNESS"))
        		list.setQ("sharedWithMe");
        	FileList fl = list.execute();
			// FileList.toString gives JSON text, which is parsed again so callers work with
			// org.json arrays.
			JSONObject json = new JSONObject(fl.toString());
            return json.getJSONArray("items");
        } catch (IOException dbe) {
    		SmugMug.log("", dbe);
    		// A "401" in the message maps to error_invalidsession, letting callers tell an expired
    		// login from other I/O errors.
    		if (dbe.getMessage() != null && dbe.getMessage().contains("401"))
    			throw new UserException(R.string.error_invalidsession, dbe);
    		throw new UserException(R.string.error_ioexception, dbe);
        } catch (JSONException js) {
            SmugMug.log("", js);
            throw new UserException(R.string.error_json, js);
        }
    }
    
	public static List<SmugImage> fromJSON(Context context, JSONArray ja) throws UserException {
		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dis = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dis);
			// maxSize is the larger screen side, so rotation does not change the chosen size;
			// 1080x1920 gives 1920.
			int maxSize = dis.widthPixels;
			if (dis.heightPixels > maxSize)
				maxSize = dis.heightPixels;

            PreferenceManager.getDefaultSharedPreferences(context);

    		int len = ja.length();
    		List<SmugImage> images = new ArrayList<SmugImage>();
    		for (int i = 0; i < len; i++)
    		{
    			JSONObject jo = ja.getJSONObject(i);

                SmugImage image = new SmugImage();

                // Decoding before encoding keeps an already-encoded id from being encoded twice.
                image.put("id", Uri.encode(Uri.decode(jo.getString("id"))));
                
                // Folders are found by Drive's folder mime type. Other entries without an
                // extension, or with one not listed below, are skipped. The extension is
                // lowercased, so "JPG" counts as a photo.
                if (jo.has("mimeType") && jo.getString("mimeType").equals("application/vnd.google-apps.folder"))
                	image.put("type", "folder");
                else if (!jo.has("fileExtension"))
                	continue;
                else {
                	String ext = jo.getString("fileExtension").toLowerCase();
                	if (ext.equals("jpg") || ext.equals("jpeg"))
                		image.put("type", "photo");
                	else if (ext.equals("png"))
                		image.put("type", "photo");
                	else if (ext.equals("mp4") || ext.equals("wmv") || ext.equals("m4v") || ext.equals("avi") || ext.equals("mov") || ext.equals("mkv") || ext.equals("mts"))
                		image.put("type", "video");
                	else if (ext.equals("3gp") || ext.equals("mpg") || ext.equals("mpeg") || ext.equals("m2ts"))
                		image.put("type", "video");
                	else if (ext.equals("3gpp"))
                		image.put("type", "video");
                	else if (ext.equals("nef") || ext.equals("crw") || ext.equals("cr2") || ext.equals("arw") || ext.equals("dng") || ext.equals("orf") || ext.equals("raf") || ext.equals("pef") || ext.equals("srw") || ext.equals("rw2"))
                		image.put("type", "photo");
                    else
                    	continue;
                }

                // The decoded title is stored as both description and name; the folder sort below
                // reads name.
                if (jo.has("title") && !jo.isNull("title")) {
                    image.put("description", Uri.decode(jo.getString("title")));
                    image.put("name", Uri.decode(jo.getString("title")));
                }
                
                image.put("type", image.get("type"));

                if (jo.has("modifiedDate"))
                	image.put("modifiedDate", jo.getString("modifiedDate"));
                if (jo.has("createdDate"))
                	image.put("createdDate", jo.getString("createdDate"));
                if (jo.has("ownerNames"))
                	image.put("username", jo.getJSONArray("ownerNames").getString(0));
                if (jo.has("fileSize"))
                	image.put("size", jo.getString("fileSize"));
                if (jo.has("imageMediaMetadata"))
                	image.put("imageMediaMetadata", jo.getJSONObject("imageMediaMetadata").toString());
                
                if (jo.has("thumbnailLink")) {
	                String size;
	                // With maxSize 1080 the size is 1024. With 1920 it is 1800, or 2048 when
	                // Constants.AMAZON_TV is set.
	                if (maxSize <= 900)
	                	size = "800";
	                else if (maxSize <= 1100)
	                	size = "1024";
	                else if (maxSize <= 1400)
	                	size = "1280";
	                else if (maxSize <= 1800)
	                	size = "1600";
	                else if (maxSize < 2000 && !Constants.AMAZON_TV)
	                	size = "1800";
	                else
	                	size = "2048";
	
	                String urlThumb = jo.getString("thumbnailLink");
	                // The link's "=s220" size suffix is rewritten to 320 for the thumbnail and to
	                // the chosen size for url; a link without "=s220" is stored unchanged in both.
	                image.put("thumbnail", urlThumb.replace("=s220", "=s320"));
	                image.put("url", urlThumb.replace("=s220", "=s" + size));
                }
                if (jo.has("editable"))
                	image.put("editable", jo.getBoolean("editable"));
                // sequence is the index in the input array, so skipped entries leave gaps.
                image.put("sequence", i);
                images.add(image);
            }

            // folders first, sorted by name; other entries keep their order
            Collections.sort(images, new Comparator<SmugImage>() {
                @Override
                public int compare(SmugImage lhs, SmugImage rhs) {
                	boolean lhsFolder = "folder".equals(lhs.get("type"));
                	boolean rhsFolder = "folder".equals(rhs.get("type"));
                	if (lhsFolder && rhsFolder) {
                		String lf = (String)lhs.get("name");
                		String rf = (String)rhs.get("name");
                		// Lowercasing makes the folder order case-insensitive, e.g. "alpha" before
                		// "Beta".
                		return lf.toLowerCase().compareTo(rf.toLowerCase());
                	}
                	else if (lhsFolder && !rhsFolder)
                		return -1;
                	if (!lhsFolder && rhsFolder)
                		return 1;
				    // Two non-folders compare equal; Collections.sort is stable, so they stay in
				    // input order.
				    return 0;
                }
            });

            return images;
		} catch (JSONException e) {
            SmugMug.log("JSONException", e);
            throw new UserException(R.string.error_json, e);
        }
	}

}
