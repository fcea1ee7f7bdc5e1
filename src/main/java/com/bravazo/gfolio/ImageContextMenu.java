/*
 * Static entry points that turn a menu choice into work. Each one builds a dialog or an intent
 * from the Activity and Bravazo it is given, then starts an async task or MoveActivity; the class
 * holds no state of its own. Deleting goes through confirm, so nothing runs until the user answers
 * yes. The progress dialog is then registered with the activity through setProgress before the
 * task starts.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.operations.SnapImageOperations;
import com.bravazo.gfolio.tasks.DeleteAsyncTask;
import com.bravazo.gfolio.tasks.DeletePhotosAsyncTask;
import com.bravazo.gfolio.tasks.GetImageSaveAsyncTask;
import com.bravazo.gfolio.tasks.GetImageSendAsyncTask;
import com.bravazo.gfolio.tasks.GetImagesSaveAsyncTask;
import com.bravazo.gfolio.tasks.GetImagesSendAsyncTask;

import java.util.List;

/**
 * The actions on one item or a selection: save to the device, share, copy, move and delete. Save
 * and share show a progress dialog and return it, so the activity can close it in stopProgress.
 * Delete asks first, then hands its progress dialog to the activity itself. Copy and move open
 * MoveActivity, whose result (request 204) makes the album reload.
 */
public class ImageContextMenu
{
	public static MaterialDialog saveImage(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image)
	{
		// The dialog is shown before the task starts and is not passed to it, so only the caller's
		// stopProgress can close it.
		MaterialDialog progress = showProgress(activity, R.string.savingtext);
		new GetImageSaveAsyncTask(activity, bravazo, album, image, SnapImage.TYPE_IMAGE).execute();
		return progress;
	}

	public static MaterialDialog saveImages(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images)
	{
		MaterialDialog progress = showProgress(activity, R.string.savingtext);
		// Unlike saveImage, the task here gets the dialog as well as the caller.
		new GetImagesSaveAsyncTask(activity, bravazo, album, images, progress).execute();
		return progress;
	}

	public static MaterialDialog sendImage(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image)
	{
		MaterialDialog progress = showProgress(activity, R.string.loading);
		new GetImageSendAsyncTask(activity, bravazo, album, image, SnapImage.TYPE_IMAGE).execute();
		return progress;
	}

	public static MaterialDialog sendImages(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images)
	{
		MaterialDialog progress = showProgress(activity, R.string.loading);
		// Like sendImage, the task gets the type rather than the dialog.
		new GetImagesSendAsyncTask(activity, bravazo, album, images, SnapImage.TYPE_IMAGE).execute();
		return progress;
	}

	/**
	 * Shares the item's link as text. Nothing is loaded, so no progress dialog is shown and null is
	 * returned.
	 */
	public static MaterialDialog sendImageURL(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The link of the full picture (TYPE_IMAGE) is shortened before it goes into the text.
		intent.putExtra(Intent.EXTRA_TEXT, SnapImageOperations.shorten(image.getURLForType(activity, SnapImage.TYPE_IMAGE)));
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_send)));
		return null;
	}

	public static void copy(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images)
	{
		startMove(activity, bravazo, album, images, true);
	}

	public static void move(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images)
	{
		startMove(activity, bravazo, album, images, false);
	}

	private static void startMove(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, boolean copy)
	{
		Intent intent = new Intent(activity, MoveActivity.class);
		intent.putExtra("account", bravazo.getAccount());
		intent.putExtra("album", album);
		// The list travels as one array extra under "image"; an empty list gives an empty array.
		intent.putExtra("image", images.toArray(new SnapImage[images.size()]));
		// The copy flag is what makes MoveActivity copy rather than move, since copy and move
		// share this path.
		intent.putExtra("copy", copy);
		activity.startActivityForResult(intent, 204);
	}

	public static void delete(Activity activity, Bravazo bravazo, boolean isAlbum, String id, SnapImage image)
	{
		// The album flag doubles as isFolder, so deleting an album asks the folder question and
		// deleting an item asks the photo question.
		delete(activity, bravazo, isAlbum, id, isAlbum, image);
	}

	/**
	 * Deletes one album (isAlbum) or one item of an album after the user agrees. isFolder only
	 * picks the question asked.
	 */
	public static void delete(final Activity activity, final Bravazo bravazo, final boolean isAlbum, final String id, boolean isFolder, final SnapImage image)
	{
		confirm(activity, activity.getString(isFolder ? R.string.delete_folder_sure : R.string.delete_photo_sure), new Runnable()
		{
			@Override
			public void run()
			{
				// The dialog goes to the activity before the task starts, because DeleteAsyncTask
				// is not given the dialog.
				setProgress(activity, showProgress(activity, R.string.deleting));
				new DeleteAsyncTask(activity, bravazo, isAlbum, id, image).execute();
			}
		});
	}

	public static void deleteMultiple(final Activity activity, final Bravazo bravazo, final List<SnapImage> images)
	{
		// An empty selection shows no question at all.
		if (images.size() == 0)
			return;
		// The count fills the question, so three selected items ask about 3.
		confirm(activity, activity.getString(R.string.delete_photos_sure, images.size()), new Runnable()
		{
			@Override
			public void run()
			{
				MaterialDialog progress = showProgress(activity, R.string.deleting);
				// Here the dialog reaches both the activity and the task.
				setProgress(activity, progress);
				new DeletePhotosAsyncTask(activity, bravazo, images, progress).execute();
			}
		});
	}

	private static void confirm(Activity activity, String question, final Runnable onYes)
	{
		// The negative button has no callback, so "no" just closes the dialog and onYes never
		// runs.
		MaterialDialog dialog = new MaterialDialog.Builder(activity)
				.title(R.string.menu_delete)
				.content(question)
				.positiveText(R.string.dialog_yes)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which)
					{
						onYes.run();
					}
				})
				.negativeText(R.string.dialog_no)
				.build();
		// The window exists once the dialog is built, so the rounded background is set between
		// build and show.
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();
	}

	private static MaterialDialog showProgress(Activity activity, int message)
	{
		return MyProgressDialog.show(activity, activity.getString(R.string.app_name), activity.getString(message), true, false);
	}

	/**
	 * Lets the activity's stopProgress close the dialog when the task ends.
	 */
	private static void setProgress(Activity activity, MaterialDialog progress)
	{
		// An activity of any other type is not handed the dialog, so nothing here keeps a
		// reference for closing it.
		if (activity instanceof ThumbnailActivity)
			((ThumbnailActivity) activity).setProgress(progress);
		else if (activity instanceof SelectAlbumActivity)
			((SelectAlbumActivity) activity).setProgress(progress);
		else if (activity instanceof BaseGroupActivity)
			((BaseGroupActivity) activity).setProgress(progress);
	}
}
