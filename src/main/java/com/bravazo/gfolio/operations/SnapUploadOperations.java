/*
 * Uploads one queued photo or video from a content or file URI to Google Drive and keeps its
 * UploadData status and progress current for the uploading screen. upload first resolves the URI
 * to a readable local file, copying the content into a private ".remote_uploads" folder when no
 * real path is available or on Android Q and later. It can then shrink an image with resize, sends
 * the file through a Drive insert request, and deletes the temporary copies it marked for removal.
 * The shared UploadData is read and written under its own lock, because the UI can set it to STOP
 * or FAILED while the upload is running. A progress listener turns that state change into an
 * aborted request.
 */
package com.bravazo.gfolio.operations;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ParentReference;
import com.bravazo.gfolio.Constants;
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

@SuppressWarnings("deprecation")
public class SnapUploadOperations extends SnapBasicOperations {
	private final static int HTTP_STATUS_OK = 200;

	/**
	 * Any Throwable from the steps below, including the UserException thrown when the Drive
	 * request fails, reaches the outer catch. That catch sets the status to FAILED and rethrows,
	 * so callers see a single exception type.
	 */
	public static void upload(final Context context, final UploadData data) throws UserException {
		Bravazo.log("Starting upload: ");
		Bravazo.log("  album: " + data.m_album);
		Bravazo.log("  caption: " + data.m_caption);
		Bravazo.log("  size: " + data.m_size);
		Bravazo.log("  url: " + data.m_url);
		Bravazo.log("  hidden: " + data.m_hidden);

		try {
			// Opening and closing the stream up front makes an unreadable URI fail at once and
			// land in the outer catch.
			InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(data.m_url));
			if (inputStream != null)
				inputStream.close();
			String path = getRealPathFromURI(context, Uri.parse(data.m_url));
			File file = null;
			// On Q and later, file paths from MediaStore cannot be relied on for direct access, so
			// the bytes are always copied. On older versions they are copied only for a content
			// URI that has no DATA path.
			if (SDKHelper.VERSION >= Build.VERSION_CODES.Q || (path == null && data.m_url.startsWith("content"))) {
				try {
					// The name is reduced to its last path segment, and "image" is replaced by the
					// current millis so repeated uploads don't collide. For example,
					// "image_01.mpeg" becomes "<millis>_01.mp4". An empty name, ".", or ".." falls
					// back to "<millis>.jpg".
					String name = SDKHelper.getFileName(context, Uri.parse(data.m_url));
					if (name != null)
						name = new File(name).getName();
					if (name != null && name.length() > 0 && !name.equals(".") && !name.equals(".."))
						name = name.replace("image", String.valueOf(System.currentTimeMillis())).replace(".mpeg", ".mp4");
					else
						name = System.currentTimeMillis() + ".jpg";
					Bravazo.log("Uploading remote content with name: " + name);
					inputStream = context.getContentResolver().openInputStream(Uri.parse(data.m_url));
					if (inputStream != null) {
						String localTempDir = SDKHelper.getDataDirectoryProperty(context);
						File cacheDir = new File(localTempDir + SDKHelper.getStorageLocation(context) + ".remote_uploads");
						cacheDir.mkdirs();
						file = new File(cacheDir, name);
						// Removes any earlier copy with the same name so the stream below writes a
						// fresh file.
						file.delete();
						path = file.getAbsolutePath();
						try {
							FileOutputStream fou = new FileOutputStream(file);
							try {
								BufferedOutputStream bfout = new BufferedOutputStream(fou, 32768);
								byte buffer[] = new byte[8192];
								int len = -1;
								while ((len = inputStream.read(buffer)) != -1)
									bfout.write(buffer, 0, len);
								bfout.flush();
								bfout.close();
								fou.flush();
							} finally {
								fou.close();
							}
						} finally {
							inputStream.close();
						}
						Bravazo.log("Wrote remote content to file: " + file.length());
					}

				} catch (Throwable t) {
					Bravazo.log("", t);
					if (file != null) {
						file.delete();
						// The error is rethrown only once the target file was chosen. Earlier
						// failures are swallowed, and the code continues with whatever
						// getRealPathFromURI returned.
						throw t;
					}
				}
			}
			boolean doDeleteFile = false;
			if (path != null) {
				file = new File(path);
			} else {
				try {
					Uri imageFileUri = Uri.parse(data.m_url);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						// setRequireOriginal asks MediaStore for the unredacted original,
						// including location metadata. It is requested only for media URIs and
						// only when ACCESS_MEDIA_LOCATION is granted.
						if (data.m_url.startsWith("content://media/"))
							if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								imageFileUri = MediaStore.setRequireOriginal(imageFileUri);
							}
					}
					ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(imageFileUri, "r");
					FileDescriptor fd = pfd.getFileDescriptor();

					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					String localTempDir = SDKHelper.getDataDirectoryProperty(context);
					File tempDir = new File(localTempDir + SDKHelper.getStorageLocation(context) + ".remote_uploads");
					tempDir.mkdirs();
					// The copy is named from the descriptor's hash with a ".JPG" extension. The
					// lowercase checks below therefore treat it as image/jpeg.
					String fileName = tempDir.getAbsolutePath() + "/" + fd.hashCode() + ".JPG";
					InputStream in = new BufferedInputStream(new FileInputStream(fd));

					int nbread = 0;
					byte[] buffer = new byte[2048];
					BufferedOutputStream buf = null;
					File tempFile = null;
					try {
						tempFile = new File(fileName);
						FileOutputStream fou = new FileOutputStream(tempFile);
						buf = new BufferedOutputStream(fou, 2048);
						while ((nbread = in.read(buffer)) != -1) {
							buf.write(buffer, 0, nbread);
						}
						buf.flush();
						buf.close();
						fou.flush();
						fou.close();
					} catch (Throwable e) {
						Bravazo.log("", e);
						tempFile.delete();
						throw e;
					} finally {
						if (buf != null)
							buf.close();
						in.close();
					}
					pfd.close();
					file = tempFile;
					// This copy is owned by upload and is removed in the finally block after the
					// Drive request.
					doDeleteFile = true;
				} catch (Throwable e) {
					Bravazo.log("", e);
				}
			}

			// The album path built here is only logged. The Drive request uses data.m_album
			// directly as the parent id. ROOTPHOTOS gives "/name".
			String albumName = Uri.decode(data.m_album);
			if (albumName != null && !albumName.equals("ROOTPHOTOS")) {
				if (albumName.endsWith("/"))
					albumName = albumName + file.getName();
				else
					albumName = albumName + "/" + file.getName();
			} else
				albumName = "/" + file.getName();

			Bravazo.log("uploading to " + albumName);

			// The flag is held in a one-element array so the anonymous progress listener can set
			// it.
			final boolean[] cancelled = { false };
			Account account = Account.restore(context);
			SnapBasicOperations.login(context, account);

			final Drive drive = Account.getDrive(context);
			// The MIME type is picked from the extension, ignoring case, and defaults to JPEG for
			// anything unrecognised.
			String mimeType = "image/jpeg";
			if (file.getName().toLowerCase().endsWith(".png"))
				mimeType = "image/png";
			else if (file.getName().toLowerCase().endsWith(".mp4"))
				mimeType = "video/mp4";
			else if (file.getName().toLowerCase().endsWith(".3gp"))
				mimeType = "video/3gpp";
			else if (file.getName().toLowerCase().endsWith(".m4v"))
				mimeType = "video/m4v";

			if (mimeType.equals("image/png") || mimeType.equals("image/jpeg")) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// resizeUpload is stored as a string holding the longest edge in pixels, and "0"
				// disables resizing. On success, the resized copy replaces the file to upload and
				// becomes the one deleted afterwards.
				if (Integer.valueOf(prefs.getString("resizeUpload", "0")) != 0) {
					String localTempDir = SDKHelper.getDataDirectoryProperty(context);
					String fileName = new File(localTempDir + SDKHelper.getStorageLocation(context)).getAbsolutePath() + "/" + file.getName();
					if (resize(file, fileName, Integer.valueOf(prefs.getString("resizeUpload", "0")))) {
						if (doDeleteFile) {
							file.delete();
							doDeleteFile = false;
						}
						file = new File(fileName);
						doDeleteFile = true;
					}
				}
			}
			try {
				// When Constants.NFOLIO is set, no request is sent and the flow goes straight to
				// the status updates.
				if (!Constants.NFOLIO) {
					com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
					fileMetadata.setTitle(file.getName());
					List<ParentReference> parents = new ArrayList<ParentReference>(1);
					// A parent is attached only for a real folder id. For ROOTPHOTOS or "/", the
					// list stays unset and the file is placed without a parent.
					if (!"ROOTPHOTOS".equals(data.m_album) && !"/".equals(data.m_album)) {
						ParentReference parent = new ParentReference();
						parent.setId(data.m_album);
						parents.add(parent);
						fileMetadata.setParents(parents);
					}
					InputStreamContent content = new InputStreamContent(mimeType, new BufferedInputStream(new FileInputStream(file)));
					// The length is needed so the direct, single-request upload can send a
					// fixed-size body and so progress can be computed.
					content.setLength(file.length());
					final Drive.Files.Insert insertRequest = drive.files().insert(fileMetadata, content);
					insertRequest.setOauthToken(account.getSession());
					insertRequest.getMediaHttpUploader().setDirectUploadEnabled(true);
					final File requestFile = file;
					insertRequest.getMediaHttpUploader().setProgressListener(new MediaHttpUploaderProgressListener() {
						@Override
						public void progressChanged(final MediaHttpUploader uploader) throws IOException {
							try {
								if (data != null && data.m_fragment != null) {
									synchronized (data) {
										// Throwing from the listener aborts the running insert.
										// The cancelled flag lets the catch below return quietly
										// instead of reporting an error.
										if (data.m_status == UploadData.STATE_STOP || data.m_status == UploadData.STATE_FAILED) {
											cancelled[0] = true;
											throw new IOException();
										}
									}
									data.m_fragment.getActivity().runOnUiThread(new Runnable() {
										public void run() {
											if (requestFile.length() > 0) {
												// The percentage comes from bytes sent over the file
												// size; for example, 512000 of 2048000 bytes gives
												// 25. The size check avoids dividing by zero for an
												// empty file.
												int progress = (int) (uploader.getNumBytesUploaded() * 100 / requestFile.length());
												if (data != null && data.m_fragment != null) {
													data.m_progress = progress;
													ListView listview = ((UploadingActivity) data.m_fragment).getListView();
													if (listview != null) {
														UploadingListAdapter adapter = (UploadingListAdapter) listview.getAdapter();
														adapter.notifyDataSetChanged();
													}
												}
											}
										}
									});
								}
							} catch (IOException e) {
								// Only the cancellation IOException propagates. UI failures, such
								// as a detached activity, are logged so they cannot stop the
								// upload.
								throw e;
							} catch (Throwable t) {
								Bravazo.log("", t);
							}
						}
					});

					final com.google.api.services.drive.model.File file2 = insertRequest.execute();
				}
			} catch (IOException e) {
				Bravazo.log("", e);
				// On cancellation the status already set by the UI is kept, and the finally block
				// still removes the temporary file.
				if (cancelled[0])
					return;
				throw new UserException(R.string.error_json, e);
			} finally {
				if (doDeleteFile)
					file.delete();
			}
			// A stop requested after the request finished still wins over completion. Otherwise
			// the status passes through UPLOADING to COMPLETE.
			synchronized (data) {
				if (data.m_status == UploadData.STATE_STOP || data.m_status == UploadData.STATE_FAILED) {
					Bravazo.log("Stopping upload because status == STOP");
					return;
				}
				data.m_status = UploadData.STATE_UPLOADING;
			}
			if (!cancelled[0])
				synchronized (data) {
					data.m_status = UploadData.STATE_COMPLETE;
				}
		} catch (Throwable t) {
			synchronized (data) {
				data.m_status = UploadData.STATE_FAILED;
			}
			Bravazo.log("JSONException", t);
			throw new UserException(R.string.error_json, t);
		}
	}

	public static String upload(Context context, Account account, String album, String caption, String size, String url, boolean hidden, String title, String description) throws UserException {

		return null;
	}

	public static String getRealPathFromURI(Context context, Uri contentUri) {
		try {
			String uri = contentUri.toString();
			if (uri != null && uri.startsWith("file://"))
				return contentUri.getPath();
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			try {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				return cursor.getString(column_index);
			} finally {
				cursor.close();
			}
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Writes a scaled copy of the image to fileName so its longest edge equals size, keeping the
	 * aspect ratio. The first decode reads only the bounds. Returns true only when the copy was
	 * written, and images smaller than size on both edges are left alone.
	 */
	public static boolean resize(File file, String fileName, int size) {
		try {
			InputStream in = new FileInputStream(file);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap b = BitmapFactory.decodeStream(in, null, options);
			in.close();
			int width = options.outWidth;
			int height = options.outHeight;
			if (width >= size || height >= size) {
				int newWidth = 0;
				int newHeight = 0;
				// For example, a 4000x3000 image with size 1600 targets 1600x1200, while a square
				// image takes the else branch.
				if (width > height) {
					newWidth = size;
					newHeight = (int) (height * (((float) size) / (float) width));
				} else {
					newHeight = size;
					newWidth = (int) (width * (((float) size) / (float) height));
				}

				in = new FileInputStream(file);
				options = new BitmapFactory.Options();
				// Subsampling decodes at a power-of-two-style reduction to save memory. In the
				// example, max(4000/1600, 3000/1200) = 2 gives a 2000x1500 bitmap.
				options.inSampleSize = Math.max(width / newWidth, height / newHeight);
				b = BitmapFactory.decodeStream(in, null, options);
				in.close();
				Matrix m = new Matrix();
				// The fit matrix yields the exact remaining scale. values[0] and values[4] are the
				// x and y scales, so 0.8 turns 2000x1500 into 1600x1200.
				m.setRectToRect(new RectF(0, 0, b.getWidth(), b.getHeight()), new RectF(0, 0, newWidth, newHeight), Matrix.ScaleToFit.CENTER);
				float[] values = new float[9];
				m.getValues(values);
				b = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * values[0]), (int) (b.getHeight() * values[4]), true);

				try {
					FileOutputStream output = new FileOutputStream(fileName);
					try {
						// The output format follows the target name's extension, with JPEG at
						// quality 92 unless the name ends in ".png".
						b.compress(fileName.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 92, output);
					} finally {
						output.close();
					}
					// EXIF data and the modification time are carried over so the resized copy
					// keeps the original's metadata and date.
					SDKHelper.copyEXIF(file.getAbsolutePath(), fileName);
					new File(fileName).setLastModified(file.lastModified());
					return true;
				} catch (Exception e) {
					Bravazo.log("", e);
				}
			}
		} catch (IOException e) {
			Bravazo.log("", e);
		}
		return false;
	}
}
