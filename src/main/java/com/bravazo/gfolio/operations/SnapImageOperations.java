/*
 * Turns folder listings into SnapImage items, and copies, moves, renames and deletes Drive files.
 * fromJSON has two paths. Local albums are converted item by item through PhotoUtils. Drive
 * listings are filtered down to folders, photos, videos and shortcuts to them, and each kept entry
 * is filled with title, dates, owner, size and thumbnail URLs sized to the screen. getImages
 * fetches the raw array that fromJSON consumes. Each remote edit logs in first and retries once
 * when the failure message mentions EOFException.
 */
package com.bravazo.gfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.RemoteConfig;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.StringUtils;
import com.bravazo.sharedlibrary.SystemUtils;
import com.bravazo.sharedlibrary.VideoUtils;


import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapImageOperations extends SnapBasicOperations {
	/**
	 * Shared formatter whose time zone is switched per file, just before it formats a date read
	 * from a filename.
	 */
	static SimpleDateFormat sDateFormatter = new SimpleDateFormat ( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" );
	
	/**
	 * Each item keeps its array position as sequence. Skipped entries still use up their index, so
	 * sequence values can have gaps: if entry 1 is dropped, the kept items have sequence 0 and 2.
	 */
	public static List<SnapImage> fromJSON(Context context, SnapAlbum parent, JSONArray array) throws UserException {
		try {
			if (PhotoUtils.isLocal(parent.m_data)) {
				try {
					List<SnapImage> list = new ArrayList<SnapImage>();
					boolean warnedMissingType = false;
					for (int i = 0; i < array.length(); ++i) {
						JSONObject o = array.getJSONObject(i);
						// Entries without the local type property are dropped, and only the first
						// of them is logged in each call.
						if (o.has(PhotoUtils.getPROP_LOCAL_TYPE())) {
							SnapImage image = new SnapImage();
							image.m_data = PhotoUtils.fromJSON(o);
							image.put("sequence", i);
							list.add(image);
						}
						else if (!warnedMissingType) {
							Bravazo.log("Unable to get local type for image: " + o.optString(PhotoUtils.getPROP_ID()) + " in album: " + parent.m_data.get(PhotoUtils.getPROP_TITLE()) + " " + parent.m_data.get(PhotoUtils.getPROP_LOCAL_TYPE()), new JSONException("No value for local_type"));
							warnedMissingType = true;
						}
					}
					return(list);
				} catch (Throwable e) {
					Bravazo.log("Dana -", e);
					throw(new UserException(R.string.error_json, e));
				}
			}
			else {
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);
				int width = metrics.widthPixels;
				int height = metrics.heightPixels;
				// Uses the longer screen side, so a 1080x2400 portrait screen gives width 2400,
				// which later selects the 2048 image size.
				if (height > width)
					width = height;
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				int len = array.length();
				List<SnapImage> list = new ArrayList<SnapImage>();
				for (int i = 0; i < len; ++i) {
					JSONObject o = array.getJSONObject(i);
					SnapImage image = new SnapImage();
					// For a shortcut, this id is replaced below by the target's id.
					image.put("id", o.getString("id"));
					image.put("sequence", i);
					
					// set only for shortcuts to photos or videos
					boolean isShortCut = false;
					String type = "";
					if (o.has("mimeType"))
						type = o.getString("mimeType");
					boolean isShortCutToFolder = false;
					// A shortcut is kept only if its details name a target type that is a folder,
					// video or image. The item then takes the target's id and is marked
					// non-editable and shortcut. Shortcuts missing details or a target type, or
					// file shortcuts without a title, are skipped.
					if (type.equals("application/vnd.google-apps.shortcut")) {
						if ((o.has("shortcutDetails"))) {
							JSONObject details = o.getJSONObject("shortcutDetails");
							if (details.has("targetMimeType")) {
								String mimeType = details.getString("targetMimeType");
								
								if (mimeType.equals("application/vnd.google-apps.folder") || mimeType.startsWith("video/") || mimeType.startsWith("image/")) {
									image.put("id", details.getString("targetId"));
									if (mimeType.equals("application/vnd.google-apps.folder")) {
										type = "folder";
										isShortCutToFolder = true;
									} else {
										if (o.has("title") && !o.isNull("title")) {
											// Shortcut entries are classified through
											// fileExtension below, so the extension of the
											// shortcut's title is stored there first.
											o.put("fileExtension", StringUtils.getFileExtension(o.getString("title")));
											isShortCut = true;
										} else {
											continue;
										}
									}
									image.put("editable", false);
									image.put("shortcut", true);
								} else {
									continue;
								}
							} else {
								continue;
							}
						} else {
							continue;
						}
					}
					// Folders and folder shortcuts get type folder. A real folder whose editable
					// flag is false is marked shared; folder shortcuts never are.
					if (isShortCutToFolder || type.equals("application/vnd.google-apps.folder")) {
						image.put("type", "folder");
						if (!isShortCutToFolder)
							if (!o.optBoolean("editable", true))
						 		image.put("shared", true);
					}
					else if (o.has("fileExtension")) {
						String ext = o.getString("fileExtension");
						ext = ext.toLowerCase();
						if (ext.equals("jpg")) {
							image.put("type", "photo");
						} else if (ext.equals("jpeg")) {
							image.put("type", "photo");
						} else if (ext.equals("png")) {
							image.put("type", "photo");
						} else if (ext.equals("gif")) {
							image.put("type", "photo");
						} else if (ext.equals("webp")) {
							image.put("type", "photo");
						} else if (ext.equals("heic")) {
							image.put("type", "photo");
						} else if (ext.equals("avif")) {
							image.put("type", "photo");
						} else if (VideoUtils.isSupportedVideo(ext)) {
							image.put("type", "video");
						} else if (ext.equals("nef") || ext.equals("crw") || ext.equals("cr2") || ext.equals("arw") || 
								ext.equals("dng") || ext.equals("bmp") || ext.equals("heif") || ext.equals("orf") ||
								ext.equals("raf") || ext.equals("psd") || ext.equals("pef") || ext.equals("nrw") ||
								ext.equals("mrw") || ext.equals("tif") || ext.equals("tiff") || ext.equals("srw") ||
								ext.equals("rw2")) {
							image.put("type", "photo");
						} else {
							continue;
						}
					} else {
						continue;
					}
					if (o.has("createdDate")) {
						image.put("createdDate", o.getString("createdDate"));
					}
					if (o.has("title") && !o.isNull("title")) {
						String desc = o.getString("title");
						// Titles starting with a dot are dropped unless the show_dot_files
						// preference is on.
						if (desc.startsWith(".") && !pref.getBoolean("show_dot_files", false))
							continue;
						image.put("description", desc);
						image.put("name", desc);
						image.put("title", desc);
						// ext keeps the dot, so "IMG_1.JPG" gives ".JPG". A title with no dot, or
						// whose only dot is at index 0 such as ".cache", is stored whole. Folders
						// get an empty ext.
						if (!image.get("type").equals("folder")) {
							int index = desc.lastIndexOf(".");
							if (index > 0) {
								image.put("ext", desc.substring(index));
							}
							else {
								image.put("ext", desc);
							}
							// With parseFilename on, a date read from a title of at least 14
							// characters replaces createdDate. Names starting with PXL_ are
							// formatted in the device time zone, and all others in GMT.
							if (pref.getBoolean("parseFilename", false) && desc.length() >= 14) {
								Date date = StringUtils.extractDateTimeFromFilename(desc);
								
								if (date != null) {
									if (desc.startsWith("PXL_")) {
										sDateFormatter.setTimeZone(TimeZone.getDefault());
									}
									else {
										sDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
									}
									String dateFormatted = sDateFormatter.format(date);
									image.put("createdDate", dateFormatted);
								}
							}
						}
						else {
							image.put("ext", "");
						}
					}
					image.put("type", image.get("type"));
					
					if (o.has("modifiedDate")) {
						image.put("modifiedDate", o.getString("modifiedDate"));
					}
					
					// A non-empty description replaces the title stored under description above.
					if (o.has("description")) {
						String desc = o.optString("description");
						if (desc != null && !desc.isEmpty())
							image.put("description", desc);
					}
					
					if (o.has("ownerNames")) {
						JSONArray names = o.getJSONArray("ownerNames");
						// Only the first owner name is kept.
						image.put("username", names.getString(0));
					}
					if (o.has("fileSize")) {
						String sz = o.getString("fileSize");
						// A fileSize that is not a number leaves size unset.
						try {
							image.put("size", Long.valueOf(sz));
						} catch (Throwable t) {
							
						}
					}
					if (o.has("imageMediaMetadata") && !o.isNull("imageMediaMetadata")) {
						image.put("imageMediaMetadata", o.getJSONObject("imageMediaMetadata").toString());
					}
					if (o.has("thumbnailLink")) {
						// Picks the smallest listed size at least as wide as the screen's longer
						// side, up to 2048. A width of 1200 gives 1280, and anything over 1920
						// gives 2048.
						String nearestSize = "2048";
						if (width <= 800)
							nearestSize = "800";
						else if (width <= 1024)
							nearestSize = "1024";
						else if (width <= 1280)
							nearestSize = "1280";
						else if (width <= 1600)
							nearestSize = "1600";
						else if (width <= 1920)
							nearestSize = "1920";

						// Both URLs are built by replacing "=s220" in this link, and a link
						// without that text is stored unchanged. TVs and tablets also get a larger
						// 320 thumbnail.
						String thumb = o.getString("thumbnailLink");
						// For a file shortcut, the link becomes the shortcut entry's own id plus
						// =s220, not the target id stored on the item.
						if (isShortCut)
							thumb = o.getString("id") + "=s220";
						if (SDKHelper.isTV(context) || SDKHelper.isTablet(context)) {
							image.put("thumbnail", thumb.replace("=s220",  "=s320"));
							image.put("url", thumb.replace("=s220", "=s" + nearestSize));
						}
						else {
							image.put("thumbnail", thumb);
							image.put("url", thumb.replace("=s220", "=s" + nearestSize));
						}
					}
					// The entry's own editable flag, when present, overrides the false set for
					// shortcuts.
					if (o.has("editable")) {
						image.put("editable", o.getBoolean("editable"));
					}
					String ctime = (String)image.get("createdDate");
					String mtime = (String)image.get("modifiedDate");
					// If createdDate sorts after modifiedDate, the two are swapped, so a date
					// parsed from a filename that is later than the modified time becomes the
					// modified date. The string comparison follows time order for timestamps in
					// the same format.
					if (ctime != null && mtime != null) {
						if (ctime.compareTo(mtime) > 0) {
							image.put("createdDate", mtime);
							image.put("modifiedDate", ctime);
						}
					}
					image.setDriveDateTaken(o);
					list.add(image);
				}
				return(list);
			}
		} catch (JSONException e) {
        	Bravazo.log("JSONException", e);
			throw(new UserException(R.string.error_json, e));
		}
	}
	
	public static String shorten(String url) {
		return(url);
	}
	
	/**
	 * Local albums are listed from the device. Any failure becomes the JSON error, but
	 * interruptions and cancellations are not logged. Other albums are fetched by id from the
	 * service, and retry is not used here.
	 */
	public static JSONArray getImages(Context context, Bravazo bravazo, SnapAlbum parent, int retry) throws UserException {
		if (PhotoUtils.isLocal(parent.m_data)) {
			try {
				return(PhotoUtils.getChildren(context, parent.m_data));
			} catch (Throwable t) {
				if (!SystemUtils.exceptionContains(t, "interrupted") && !SystemUtils.exceptionContains(t, "Cancelling"))
					Bravazo.log("Dana -", t);
				throw(new UserException(R.string.error_json, t));
			}
		}
		else {
			return(SnapAlbumOperations.get(context, bravazo.getAccount(), (String)parent.get("id"), LocalTabHelper.TYPE_SERVICE));
		}
	}
	public static void delete(Context context, Account account, String id) throws UserException {
		SnapAlbumOperations.delete(context, account, id);
	}
	/**
	 * The source is deleted only after copy returns without throwing, so a failed copy leaves the
	 * original in place.
	 */
	public static void move(Context context, Account account,  String albumId, String id, SnapImage item) throws UserException {
		copy(context, account, albumId, id, item);
		SnapAlbumOperations.delete(context, account, id);
	}
	/**
	 * Copies the file into the album folder, titled with the item's description.
	 */
	public static void copy(Context context, Account account,  String albumId, String id, SnapImage item) throws UserException {
		try {
			SnapBasicOperations.login(context, account);
			File fileMetadata = new File();
			fileMetadata.setTitle((String) item.get("description"));
			
			List<ParentReference> parents = new ArrayList<ParentReference>();
			ParentReference parent = new ParentReference();
			parent.setId(albumId);
			parents.add(parent);

			fileMetadata.setParents(parents);
			Drive.Files.Copy request = Account.getDrive(context).files().copy(id, fileMetadata);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SharedConstants.APPLICATION_CONTEXT);
			// Shared-drive support is turned on by either the remote flag or the forceAllDrives
			// preference.
			if (RemoteConfig.bool("force_all_drives") || pref.getBoolean("forceAllDrives", false)) {
				request.setSupportsAllDrives(true);
			}
			request.execute();
		} catch (IOException e) {
			Bravazo.log("", e);
			boolean handled = false;
			// Only an IOException whose message mentions EOFException gets one retry, after
			// logging in again. If the retry also fails, its error is dropped and the first error
			// is thrown.
			if (String.valueOf(e.getMessage()).contains("EOFException")) {
				try {
					SnapBasicOperations.login(context, account);
					File fileMetadata = new File();
					fileMetadata.setTitle((String) item.get("description"));
					
					List<ParentReference> parents = new ArrayList<ParentReference>();
					ParentReference parent = new ParentReference();
					parent.setId(albumId);
					parents.add(parent);

					fileMetadata.setParents(parents);
					Drive.Files.Copy request = Account.getDrive(context).files().copy(id, fileMetadata);
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SharedConstants.APPLICATION_CONTEXT);
					if (RemoteConfig.bool("force_all_drives") || pref.getBoolean("forceAllDrives", false)) {
						request.setSupportsAllDrives(true);
					}
					request.execute();
					handled = true;
				} catch (IOException e1) {
				}
			}
			if (!handled)
				throw(new UserException(R.string.error_json, e));
		}
	}
	/**
	 * Changes only the title through an update request, with the same single retry on EOFException
	 * that copy uses.
	 */
	public static void rename(Context context, Account account,  String id, String name) throws UserException {
		try {
			SnapBasicOperations.login(context, account);
			File fileMetadata = new File();
			fileMetadata.setTitle(name);
			Drive.Files.Update request = Account.getDrive(context).files().update(id, fileMetadata);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SharedConstants.APPLICATION_CONTEXT);
			if (RemoteConfig.bool("force_all_drives") || pref.getBoolean("forceAllDrives", false)) {
				request.setSupportsAllDrives(true);
			}
			request.execute();
		} catch (IOException e) {
			Bravazo.log("", e);
			boolean handled = false;
			if (String.valueOf(e.getMessage()).contains("EOFException")) {
				try {
					SnapBasicOperations.login(context, account);
					File fileMetadata = new File();
					fileMetadata.setTitle(name);
					Drive.Files.Update request = Account.getDrive(context).files().update(id, fileMetadata);
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SharedConstants.APPLICATION_CONTEXT);
					if (RemoteConfig.bool("force_all_drives") || pref.getBoolean("forceAllDrives", false)) {
						request.setSupportsAllDrives(true);
					}
					request.execute();
					handled = true;
				} catch (IOException e1) {
				}
			}
			if (!handled)
				throw(new UserException(R.string.error_json, e));
		}
	}
}
