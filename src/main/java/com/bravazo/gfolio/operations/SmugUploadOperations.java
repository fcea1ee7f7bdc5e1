/*
 * Uploads one local or content-provider media item to a Google Drive folder and tracks it through
 * a shared UploadData record. upload first turns the item's URI into a readable file in one of
 * three ways: a MediaStore path from getRealPathFromURI, a copy of the provider stream into a
 * private folder, or a decoded bitmap re-encoded as JPEG. It then optionally shrinks images with
 * resize before sending the file. The Drive insert reports progress to the upload list on the UI
 * thread, and another thread can abort it by setting the record's status to stop or failed.
 * Failures surface as UserException with the record marked failed.
 */
package com.bravazo.gfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ParentReference;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.UploadingActivity;
import com.bravazo.gfolio.adapters.UploadingListAdapter;
import com.bravazo.gfolio.data.UploadData;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.storage.Account;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SmugUploadOperations extends SmugBasicOperations {

	private static final int HTTP_STATUS_OK = 200;
	
	public static String upload(Context context, Account account, String smuguid, String albumUri, String filename, String value, boolean hidden, String filename2, String filename3) throws UserException {
		return null;
	}

	/**
	 * Ends with m_status COMPLETE on success and FAILED on any throw; a stopped upload returns
	 * quietly and leaves the stop or failed status as it was.
	 */
	public static void upload(final Context context, final UploadData data) throws UserException {
		SmugMug.log("Starting upload: ");
		SmugMug.log("  album: " + data.m_album);
		SmugMug.log("  caption: " + data.m_caption);
		SmugMug.log("  size: " + data.m_size);
		SmugMug.log("  url: " + data.m_url);
		SmugMug.log("  hidden: " + data.m_hidden);
		try {
			// Opening and closing the stream first makes a missing or unreadable URI throw here,
			// before any copy or login, and the outer catch then marks the upload failed.
			InputStream probe = context.getContentResolver().openInputStream(Uri.parse(data.m_url));
			if (probe != null)
				probe.close();

			File file = null;
			boolean cleanup = false;
			String filename = getRealPathFromURI(context, Uri.parse(data.m_url));
			if (filename == null && data.m_url.startsWith("content")) {
				try  {
					String displayName = null;
					Cursor cursor = context.getContentResolver().query(Uri.parse(data.m_url), null ,null, null, null);
					try {
						if (cursor != null && cursor.moveToFirst())
							displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					}
					catch (Throwable ignore) { SmugMug.log("", ignore);
					}
					finally {
						if (cursor != null)
							cursor.close();
					}
					if (displayName != null) {
						// Keeping only the last name component stops directory parts in a provider
						// name from reaching the target path, so "dir/x.jpg" becomes "x.jpg";
						// empty, "." and ".." are rejected.
						displayName = new File(displayName).getName();
						if (displayName.length() == 0 || displayName.equals(".") || displayName.equals(".."))
							displayName = null;
					}
					if (displayName != null) {
						// With the current millisecond count as stamp, "image_01.mpeg" becomes
						// "<stamp>_01.mp4", which also selects video/mp4 below.
						displayName = displayName.replace("image", System.currentTimeMillis() + "");
						displayName = displayName.replace(".mpeg",  ".mp4");
					}
					else
						displayName = System.currentTimeMillis() + ".jpg";
					SmugMug.log("Uploading remote content with name: " + displayName);
					InputStream in = context.getContentResolver().openInputStream(Uri.parse(data.m_url));
	                if (in != null) {
	                	// need to copy the content to a local file since it has no path
						String path = SDKHelper.getDataDirectoryProperty(context);
						File dotdir = new File(path + SDKHelper.getStorageLocation(context) + ".remote_uploads");
						dotdir.mkdirs();
						file = new File(dotdir, displayName);
						// Clears any same-named file left from an earlier run before the copy
						// starts.
						file.delete();
					
						try {
							FileOutputStream fout = new FileOutputStream(file);
							try {
								BufferedOutputStream buffer = new BufferedOutputStream(fout, 32 * 1024);
								byte [] buf = new byte[8*1024];
								while (true) {
									// Copies in 8 KB chunks until read returns -1, writing only
									// the count actually read.
									int count = in.read(buf);
									if (count == -1)
										break;
									buffer.write(buf, 0, count);
								}
								buffer.flush();
								buffer.close();
								fout.flush();
							}
							finally {
								fout.close();
							}
						}
						finally {
							in.close();
						}
						filename = file.getAbsolutePath();
	                	SmugMug.log("Wrote remote content to file: " + file.length());
	                }
				}
				catch (Throwable t) {
					// Any copy failure deletes the partial file and leaves filename null, so the
					// descriptor fallback below runs instead.
					SmugMug.log("", t);
					if (file != null) {
						file.delete();
						file = null;
					}
				}
			}
			if (filename != null) {
				file = new File(filename);
			}
			else {
				// Last resort: decode the content as a bitmap, re-encode it as JPEG at quality 92
				// into the data directory under the descriptor's hash code, and flag it for
				// deletion after upload.
				ParcelFileDescriptor pfd = null;
				try {
					pfd = context.getContentResolver().openFileDescriptor(Uri.parse(data.m_url), "r");
					FileDescriptor fd = pfd.getFileDescriptor();
					Bitmap bmp = BitmapFactory.decodeFileDescriptor(fd, null, new BitmapFactory.Options());
					PreferenceManager.getDefaultSharedPreferences(context);
					String path = SDKHelper.getDataDirectoryProperty(context);
					File dotdir = new File(path + SDKHelper.getStorageLocation(context));
					filename = dotdir.getAbsolutePath() + "/" + fd.hashCode() + ".JPG";
					FileOutputStream out = new FileOutputStream(filename);
					try {
						bmp.compress(Bitmap.CompressFormat.JPEG, 92, out);
					}
					finally {
						out.close();
					}
					
					file = new File(filename);
					cleanup = true;
				}
				catch (Throwable t) {
					SmugMug.log("", t);
				}
				finally {
					if (pfd != null) {
						try {
							pfd.close();
						}
						catch (IOException ignore) {
						}
					}
				}
			}
			
			// This combined path is only logged; the Drive request below uses m_album unchanged as
			// the parent ID.
			String name = Uri.decode(data.m_album);
			if (name.endsWith("/"))
				name = name + file.getName();
			else
				name = name + "/" + file.getName();
			SmugMug.log("uploading to " + name);
			
			// One-element array so the anonymous listener can set a flag that the catch after
			// execute reads.
			final boolean[] cancel = {false};
			
			Account account = Account.restore(context);
			SmugBasicOperations.login(context, account);
			Drive drive = Account.getDrive(context);
			
			// MIME type comes from the lower-cased extension; anything else, .jpg included, stays
			// image/jpeg.
			String type = "image/jpeg";
			if (file.getName().toLowerCase().endsWith(".png"))
				type = "image/png";
			else if (file.getName().toLowerCase().endsWith(".mp4"))
				type = "video/mp4";
			else if (file.getName().toLowerCase().endsWith(".3gp"))
				type = "video/3gpp";
			else if (file.getName().toLowerCase().endsWith(".m4v"))
				type = "video/m4v";
				
			if (type.equals("image/png") || type.equals("image/jpeg")) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				// The preference is stored as a string; missing or "0" disables resizing, and a
				// non-number throws into the outer catch.
				int size = Integer.valueOf(pref.getString("resizeUpload", "0"));
            	if (size != 0) {
					String path = SDKHelper.getDataDirectoryProperty(context);
					File dotdir = new File(path + SDKHelper.getStorageLocation(context));
					// The resized copy keeps the source name in the data directory, so a temp
					// source may have the same path; deleting it then would remove the fresh
					// output.
					String filename2 = dotdir.getAbsolutePath() + "/" + file.getName();
            		if (resize(file, filename2, Integer.valueOf(pref.getString("resizeUpload", "0")))) {
            			if (cleanup) 
            				if (!file.getAbsolutePath().equals(filename2))
            					file.delete();
            			file = new File(filename2);
            			// The resized copy is now a temp file and is deleted after upload.
            			cleanup = true;
            		}
            	}
            }

			try {
		        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
				body.setTitle(file.getName());
				final List<ParentReference> parents = new ArrayList<ParentReference>(1);
				ParentReference p = new ParentReference();
				// m_album is taken as the Drive folder ID the file is inserted into.
				p.setId(data.m_album);
				parents.add(p);
				body.setParents(parents);

				InputStreamContent mediaContent = new InputStreamContent(type, new BufferedInputStream(new FileInputStream(file)));
				mediaContent.setLength(file.length());
				
				Drive.Files.Insert request = drive.files().insert(body, mediaContent);
				request.setOauthToken(account.getSession());
				// Direct upload sends the whole file in one request instead of resumable chunks.
				request.getMediaHttpUploader().setDirectUploadEnabled(true);
				final File requestFile = file;
				request.getMediaHttpUploader().setProgressListener(new MediaHttpUploaderProgressListener() {
					public void progressChanged(final MediaHttpUploader uploader) throws IOException {
						try {
							if (data != null && data.m_fragment != null) {
								// m_status is read and written under the data lock throughout this
								// method.
								synchronized (data) {
									// Throwing from the callback is how a stop aborts execute();
									// the cancel flag lets the catch below tell this apart from a
									// network error.
									if (data.m_status == UploadData.STATE_STOP || data.m_status == UploadData.STATE_FAILED) {
										cancel[0] = true;
										throw new IOException();
									}
								}
								data.m_fragment.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (requestFile.length() > 0) {
											// For example, 512 KB sent of a 2048 KB file gives
											// 524288*100/2097152 = 25; the length check avoids
											// dividing by zero for an empty file.
											int progress = (int)(uploader.getNumBytesUploaded() * 100 / requestFile.length());
											if (data != null && data.m_fragment != null) {
												data.m_progress = progress;
												((UploadingListAdapter)((UploadingActivity)data.m_fragment).getListView().getAdapter()).notifyDataSetChanged();
											}
										}
									}
								});
							}
						}
						catch (IOException stop) {
							// Only the stop signal propagates; other errors in the UI update are
							// logged so they do not end the upload.
							throw stop;
						}
						catch (Throwable t) {
							SmugMug.log("", t);
						}
					}
				});
				request.execute();
			}
			catch (IOException dbe) {
				// A cancelled upload returns without error.
				if (cancel[0]) {
					SmugMug.log("Stopping upload because status == STOP");
					return;
				}
				SmugMug.log("", dbe);
				throw new UserException(R.string.error_ioexception, dbe);
			}

			finally {
				// Temp files are deleted whether the send succeeded or failed; files read in place
				// have cleanup false and are kept.
				if (cleanup)
					file.delete();
			}
			// The status can change to stop after the last progress callback, so it is checked
			// again before the record is marked done.
			synchronized(data) {
				if (data.m_status == UploadData.STATE_STOP || data.m_status == UploadData.STATE_FAILED) {
					SmugMug.log("Stopping upload because status == STOP");
					return;
				}
				data.m_status = UploadData.STATE_UPLOADING;
			}
			if (cancel[0] == false) {
				synchronized(data) {
					data.m_status = UploadData.STATE_COMPLETE;
				}
			}
		}
 		catch (Throwable e) {
 			// Every failure, including the UserException thrown above, marks the record failed.
 			// UserException is rethrown unchanged, IOException maps to error_ioexception and
 			// everything else to error_json.
 			synchronized(data) {
 				data.m_status = UploadData.STATE_FAILED;
 			}
			SmugMug.log("JSONException", e);
			if (e instanceof UserException)
				throw (UserException) e;
			if (e instanceof IOException)
				throw new UserException(R.string.error_ioexception, e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		  String result = null;
		  try {
			  String urlStr = contentUri.toString();
			  if (urlStr != null && urlStr.startsWith("file://"))
				  result = contentUri.getPath();
			  else {
				  String[] proj = { MediaStore.Images.Media.DATA };
				  Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
				  try {
					  int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					  cursor.moveToFirst();
					  result = cursor.getString(column_index);
				  }
				  finally {
					  cursor.close();
				  }
			  }
		  }
		  catch (Throwable t) {
			  result = null;
		  }
		  return result;
	}
	
	/**
	 * Returns true only after a scaled JPEG has been written to filename, which may be the source
	 * path itself; it returns false when no resize is needed or on failure.
	 */
	public static boolean resize(File file, String filename, int size) {
		try {
			InputStream in = new FileInputStream(file);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			
			int inWidth = options.outWidth;
			int inHeight = options.outHeight;
	
			// Only an image smaller than size on both sides is skipped; one with a side equal to
			// size is still re-encoded.
			if (inWidth < size && inHeight < size) {
				// only resize if we need to
				return false;
			}
			else {
				int dstWidth, dstHeight;
				// The longer side becomes size and the other keeps the aspect ratio: 4000x3000
				// with size 1024 gives 1024x768.
				if (inWidth > inHeight) {
					dstWidth = size;
					dstHeight = (int)(inHeight * ((float)size / inWidth));
				} 
				else {
					dstHeight = size;
					dstWidth = (int)(inWidth * ((float)size / inHeight));
				}
				
				in = new FileInputStream(file);
				options.inJustDecodeBounds = false;
				// Subsampling during decode saves memory. Here it is max(4000/1024, 3000/768) = 3,
				// which Android's decoder rounds down to a power of two, 2, giving a 2000x1500
				// rough bitmap.
				options.inSampleSize = Math.max(inWidth / dstWidth, inHeight / dstHeight);
				Bitmap roughBitmap;
				try {
					roughBitmap = BitmapFactory.decodeStream(in, null, options);
				}
				finally {
					in.close();
				}
				
				Matrix m = new Matrix();
				RectF inRect = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
				RectF outRect = new RectF(0, 0, dstWidth, dstHeight);
				// CENTER fit applies one uniform scale, read back as values[0] and values[4]:
				// min(1024/2000, 768/1500) = 0.512 turns 2000x1500 into 1024x768.
				m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
				float[] values = new float[9];
				m.getValues(values);
	
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(roughBitmap, 
					(int) (roughBitmap.getWidth() * values[0]), 
					(int) (roughBitmap.getHeight() * values[4]), true);
				// Frees the rough bitmap's pixels before the compress step allocates output.
				roughBitmap.recycle();
				
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(filename);
					resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
					out.close();
					// The output is closed before copyEXIF runs on both paths, and its modified
					// time is then set to the source's.
					SDKHelper.copyEXIF(file.getAbsolutePath(), filename);
					(new File(filename)).setLastModified(file.lastModified());
					return true;
				}
				catch (Exception ignore) {
					// A write failure falls through to return false, so upload sends the unresized
					// file.
					SmugMug.log("", ignore);
				}
				finally {
					if (out != null) {
						try {
							out.close();
						}
						catch (IOException ignore) {
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			SmugMug.log("", e);
		}
		return false;
	}
}
