package com.bravazo.gfolio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.gfolio.ContactListActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.sharedlibrary.SharedConstants;
import com.bravazo.sharedlibrary.tasks.ICancelTask;

import java.util.HashMap;

/**
 * Rows of the contact list: one contact album per row, in the album row layout, with the contact's
 * name and a cover loaded like an album's. Items are the SnapAlbums themselves, as the activity's
 * item click expects.
 */
public class ContactListAdapter extends BaseAdapter {
	private ContactListActivity m_parent;
	private Bravazo m_bravazo;
	private SnapAlbum[] m_albums;
	/**
	 * The cover load of each row view, so a recycled row cancels the load of its previous contact.
	 */
	private HashMap<View, ICancelTask> m_viewTaskMap = new HashMap<View, ICancelTask>();

	public ContactListAdapter(ContactListActivity parent, Bravazo bravazo, SnapAlbum[] albums) {
		m_parent = parent;
		m_bravazo = bravazo;
		m_albums = albums;
	}

	@Override
	public int getCount() {
		return m_albums.length;
	}

	@Override
	public Object getItem(int position) {
		return m_albums[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(SharedConstants.isTV(m_parent) ? R.layout.albumtv : R.layout.album, null);
		}
		SnapAlbum album = m_albums[position];

		CheckBox check = (CheckBox) row.findViewById(R.id.check);
		if (check != null)
			check.setVisibility(View.GONE);

		// A contact shows its user name, or the title when it has none.
		String name = (String) album.get("username");
		if (name == null)
			name = (String) album.get("title");
		TextView tv = (TextView) row.findViewById(R.id.albumtext);
		tv.setTextColor(m_parent.getResources().getColor(R.color.list_text_color));
		tv.setTextSize(16);
		tv.setText(name);
		((TextView) row.findViewById(R.id.albumsubtext)).setText("");
		((TextView) row.findViewById(R.id.albumsubtext2)).setText("");

		ImageView iv = (ImageView) row.findViewById(R.id.albumimage);
		iv.setImageResource(R.drawable.ic_person);
		ICancelTask old = m_viewTaskMap.remove(row);
		if (old != null)
			old.cancel(true);
		ICancelTask task = new GetAlbumImageAsyncTask(m_parent, m_bravazo, iv, album);
		m_viewTaskMap.put(row, task);
		task.execute();
		return row;
	}
}
