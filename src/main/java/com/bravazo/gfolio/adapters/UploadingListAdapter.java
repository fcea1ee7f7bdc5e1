/*
 * Shows the upload queue as a list whose row views are built in code, not inflated, and reused
 * through a holder kept in each view's tag. The constructor binds every queued UploadData to the
 * fragment with one shared listener, which moves each change onto the main thread before
 * redrawing. getView then turns each entry's status code into a status text, a progress bar
 * visibility and a cancel button visibility.
 */
package com.bravazo.gfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.UploadListener;
import com.bravazo.gfolio.UploadingActivity;
import com.bravazo.gfolio.data.UploadData;

import java.util.List;

/**
 * Rows of the upload queue: the file's name, where it goes, its status and progress, and a button
 * to cancel it while it is waiting or uploading. Every entry is tied to the fragment, so the
 * uploader can report progress to this list, and status changes from the service redraw it.
 */
public class UploadingListAdapter extends BaseAdapter {
	private UploadingActivity m_fragment;
	private List<UploadData> m_uploads;

	public UploadingListAdapter(UploadingActivity fragment, List<UploadData> uploads) {
		m_fragment = fragment;
		m_uploads = uploads;
		// One listener instance serves every entry and only schedules notifyDataSetChanged, so
		// getView rereads all entries whichever item changed.
		UploadListener listener = new UploadListener() {
			@Override
			public void changed(UploadData data) {
				// Called from the upload thread.
				Activity activity = m_fragment.getActivity();
				// When getActivity returns null the change is dropped, and the list is not redrawn
				// for it.
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			}
		};
		// Only the entries in the list at construction are bound here; an entry added to the list
		// later gets no listener from this adapter.
		for (UploadData data : m_uploads) {
			data.m_fragment = m_fragment;
			m_fragment.setStatusListener(data, listener);
		}
	}

	@Override
	public int getCount() {
		return m_uploads.size();
	}

	@Override
	public Object getItem(int position) {
		return m_uploads.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Row row;
		// A new row builds its views once and stores its holder as the view's tag; a recycled view
		// gets its holder back from the tag, so the cast relies on every view coming from this
		// branch.
		if (convertView == null) {
			row = new Row(parent.getContext());
			convertView = row.mLayout;
			convertView.setTag(row);
		}
		else
			row = (Row) convertView.getTag();

		final UploadData data = m_uploads.get(position);
		String name = data.m_caption;
		// With no caption the name falls back to the URL's last path segment, e.g. a URL ending in
		// /photos/beach.jpg shows beach.jpg.
		if (name == null || name.length() == 0)
			name = Uri.parse(data.m_url).getLastPathSegment();
		row.mName.setText(name);
		row.mAlbum.setText(data.m_albumTitle != null ? data.m_albumTitle : "");

		Context context = convertView.getContext();
		boolean active = false;
		// Only waiting and uploading entries are active, and only they show the cancel button; any
		// status other than the four named ones is shown as failed, with the entry's error text
		// when it has one.
		String status;
		if (data.m_status == UploadData.STATE_UPLOADING) {
			// The progress value is passed as the format argument of the uploading string.
			status = context.getString(R.string.upload_status_uploading, data.m_progress);
			active = true;
		}
		else if (data.m_status == UploadData.STATE_NEW) {
			status = context.getString(R.string.upload_status_waiting);
			active = true;
		}
		else if (data.m_status == UploadData.STATE_COMPLETE)
			status = context.getString(R.string.upload_status_done);
		else if (data.m_status == UploadData.STATE_STOP)
			status = context.getString(R.string.upload_status_stopping);
		else
			status = data.m_error != null ? data.m_error : context.getString(R.string.upload_status_failed);
		row.mStatus.setText(status);

		row.mProgress.setVisibility(data.m_status == UploadData.STATE_UPLOADING ? View.VISIBLE : View.GONE);
		// Progress is set even while the bar is hidden, so a recycled row never keeps another
		// entry's value; the bar's maximum is 100.
		row.mProgress.setProgress(data.m_progress);

		row.mCancel.setVisibility(active ? View.VISIBLE : View.GONE);
		// The click listener is replaced on every bind, so a recycled row's button cancels the
		// entry now shown; the redraw after cancel shows the new status at once.
		row.mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_fragment.cancel(data);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	/**
	 * Views of one row: the texts and progress on the left, the cancel button on the right.
	 */
	private static class Row {
		final LinearLayout mLayout;
		final TextView mName;
		final TextView mAlbum;
		final TextView mStatus;
		final ProgressBar mProgress;
		final ImageButton mCancel;

		Row(Context context) {
			// The padding is 8dp scaled to the screen density, doubled on the left edge.
			int pad = SDKHelper.scaleToDPI(context, 8);
			mLayout = new LinearLayout(context);
			mLayout.setOrientation(LinearLayout.HORIZONTAL);
			mLayout.setGravity(Gravity.CENTER_VERTICAL);
			mLayout.setPadding(pad * 2, pad, pad, pad);

			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(LinearLayout.VERTICAL);
			// Width 0 with weight 1 gives the text column all the width the cancel button leaves.
			mLayout.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			mName = new TextView(context);
			mName.setTextSize(15);
			mName.setTextColor(context.getResources().getColor(R.color.list_text_color));
			mName.setSingleLine(true);
			texts.addView(mName);

			mAlbum = new TextView(context);
			mAlbum.setTextSize(13);
			mAlbum.setTextColor(Color.GRAY);
			mAlbum.setSingleLine(true);
			texts.addView(mAlbum);

			mStatus = new TextView(context);
			mStatus.setTextSize(13);
			mStatus.setTextColor(Color.GRAY);
			texts.addView(mStatus);

			mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			mProgress.setMax(100);
			texts.addView(mProgress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			mCancel = new ImageButton(context);
			mCancel.setImageResource(R.drawable.ic_clear);
			mCancel.setBackgroundColor(Color.TRANSPARENT);
			// The button is kept unfocusable so the list row itself can still take focus and item
			// clicks.
			mCancel.setFocusable(false);
			mLayout.addView(mCancel);
		}
	}
}
