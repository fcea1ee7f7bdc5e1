/*
 * Drives the contextual action bar used while several thumbnails are selected in
 * ThumbnailActivity. Each time the mode is prepared, it recomputes which bulk actions are visible
 * and enabled from the activity's current selection and the "readonly" preference. Clicks are
 * forwarded to the activity's bulk methods, and the mode is closed after each bulk action. Ending
 * the mode always turns multiselect off in the activity.
 */
package com.bravazo.gfolio;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.util.List;

public class MultiSelectActionMode implements ActionMode.Callback
{
	private ThumbnailActivity m_activity;

	public MultiSelectActionMode(ThumbnailActivity activity)
	{
		this.m_activity = activity;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.multiplemenu, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
		List<SnapImage> images = m_activity.getSelection();

		MenuItem selectAll = menu.findItem(R.id.selectAll);
		MenuItem copy = menu.findItem(R.id.copyMultiple);
		MenuItem move = menu.findItem(R.id.moveMultiple);
		MenuItem delete = menu.findItem(R.id.deleteMultiple);
		MenuItem share = menu.findItem(R.id.shareMultiple);
		MenuItem export = menu.findItem(R.id.exportMultiple);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
		// The readonly preference hides copy, move and delete first; with an empty selection these
		// settings stand.
		copy.setVisible(!prefs.getBoolean("readonly", false));
		move.setVisible(!prefs.getBoolean("readonly", false));
		delete.setVisible(!prefs.getBoolean("readonly", false));

		if (images.size() != 0)
		{
			boolean hasAlbum = false;
			boolean allCloud = true;
			boolean hasNetwork = false;
			// allCloud stays true only if every item is a service item, and hasNetwork is set by
			// any network item. The loop stops at the first folder, so later items are not
			// checked: for [service image, folder, network image], hasAlbum is true and hasNetwork
			// false.
			for (SnapImage image : images)
			{
				if (!PhotoUtils.isService(image.m_data))
					allCloud = false;
				if (PhotoUtils.isNetwork(image.m_data))
					hasNetwork = true;
				PhotoUtils.isDLNA(image.m_data);
				if ("folder".equals(image.get("type")))
				{
					hasAlbum = true;
					break;
				}
			}
			copy.setVisible(!hasAlbum && !prefs.getBoolean("readonly", false));
			move.setVisible(!hasAlbum && !prefs.getBoolean("readonly", false));
			share.setVisible(!hasAlbum);
			export.setVisible(!hasAlbum);

			copy.setEnabled(true);
			move.setEnabled(true);
			delete.setEnabled(true);
			share.setEnabled(true);
			export.setEnabled(true);

			// A single network item is enough to hide copy, move and delete.
			if (hasNetwork)
			{
				copy.setVisible(false);
				move.setVisible(false);
				delete.setVisible(false);
			}

			// Mixed or non-service selections, or any folder, lose copy and move; on Android 10
			// delete is hidden too, otherwise it is relabelled and shown in the bar when there is
			// room.
			if (!allCloud || hasAlbum)
			{
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
					delete.setVisible(false);
				copy.setVisible(false);
				move.setVisible(false);
				delete.setTitle(com.bravazo.sharedlibrary.R.string.action_delete);
				delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		else
		{
			copy.setEnabled(false);
			move.setEnabled(false);
			delete.setEnabled(false);
			share.setEnabled(false);
			export.setEnabled(false);
		}

		if (m_activity.isSelectAll())
			selectAll.setTitle(R.string.menu_selectall);
		else
			selectAll.setTitle(R.string.menu_deselectall);

		// The title shows the selection count, e.g. 3 for three selected items.
		mode.setTitle(String.format(m_activity.getResources().getString(R.string.ef_selected), images.size()));

		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		m_activity.disableMultiselect();
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.cancel:
			m_activity.disableMultiselect();
			// finish() also triggers onDestroyActionMode, which calls disableMultiselect again.
			mode.finish();
			return true;
		case R.id.selectAll:
			// Select-all is handled by the activity's options handler, and the mode stays open.
			m_activity.onOptionsItemSelected(item);
			return true;
		case R.id.exportMultiple:
			m_activity.downloadMultiple();
			mode.finish();
			return true;
		case R.id.copyMultiple:
			m_activity.copyMultiple();
			mode.finish();
			return true;
		case R.id.moveMultiple:
			m_activity.moveMultiple();
			mode.finish();
			return true;
		case R.id.deleteMultiple:
			m_activity.deleteMultiple();
			mode.finish();
			return true;
		case R.id.shareMultiple:
			m_activity.shareMultiple();
			mode.finish();
			return true;
		}
		return false;
	}
}
