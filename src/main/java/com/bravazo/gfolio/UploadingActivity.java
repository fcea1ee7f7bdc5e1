/*
 * Shows the uploads held by the sync service as a list, with cancel, clear and retry buttons. The
 * host activity must be an UploaderActivity, and its m_service field is the only link to the
 * service; getService polls that field until it is set. onCreateView builds an
 * UploadingListAdapter from the service's upload data, scrolls to the first upload that is neither
 * complete nor failed, and calls calculateEnablement to set which buttons and views are shown. It
 * also registers this fragment as the service's UploadServiceListener, so uploadsChanged rebuilds
 * the adapter on the UI thread. Clear and retry send start intents to SyncService carrying an
 * "UploadData" list.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravazo.gfolio.adapters.UploadingListAdapter;
import com.bravazo.gfolio.data.UploadData;

import java.util.ArrayList;

public class UploadingActivity extends Fragment implements UploadServiceListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Blocks the calling thread for at most 30 sleeps of 100 ms, since ii counts milliseconds,
	 * then returns the field as it stands, which may still be null; returns null at once when
	 * detached, and throws ClassCastException if the host is not an UploaderActivity.
	 */
	public SyncServiceBinder getService()
	{
		if (getActivity() != null)
		{
			// wait up to 3 seconds for the activity to get bound to the service
			for (int ii = 0; ((UploaderActivity)getActivity()).m_service == null && ii < 3000; ii += 100)
			{
				// Interruptions and other exceptions are swallowed, so the loop goes on to the
				// next poll.
				try { Thread.sleep(100); } catch (Exception e) {};
			}
			return ((UploaderActivity)getActivity()).m_service;
		}
		return null;
	}
	
	/**
	 * Null until the fragment's view exists.
	 */
	public ListView getListView()
	{
		View root = getView();
		if (root != null)
			return (ListView)root.findViewById(R.id.list);
		return null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.uploading, container, false);
		
		((TextView)view.findViewById(R.id.nophotos)).setText(R.string.loading);
		
		// Cancel makes no UI change here and does nothing while the service is unbound.
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (((UploaderActivity)getActivity()).m_service != null)
				{
					((UploaderActivity)getActivity()).m_service.cancel();
				}
			}});

		view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Sends an empty list with reset set, then shows an empty adapter, so
				// calculateEnablement hides the list, shows the no-photos message and disables
				// cancel.
				Intent intent = new Intent();
				intent.setClass(getActivity(), com.bravazo.gfolio.SyncService.class);
				ArrayList<UploadData> uploads = new ArrayList<UploadData>();
				intent.putExtra("UploadData", uploads);
				intent.putExtra("reset", true);
				getActivity().startService(intent);

				UploadingListAdapter adapter = new UploadingListAdapter(UploadingActivity.this, new ArrayList<UploadData>());
				ListView list = (ListView)getView().findViewById(R.id.list);
				list.setAdapter(adapter);

				getView().findViewById(R.id.clear).setVisibility(View.GONE);
				getView().findViewById(R.id.retry).setVisibility(View.GONE);
				getView().findViewById(R.id.cancel).setVisibility(View.VISIBLE);

				calculateEnablement(getView());
			}});

		view.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each getService call here may wait for the poll again; the block runs only when
				// a binder is present.
				if (getService() != null)
				{
					// The selection loop picks the first upload still pending; with statuses
					// COMPLETE, FAILED, NEW it selects index 2.
					UploadingListAdapter adapter = new UploadingListAdapter(UploadingActivity.this, getService().getUploadData());
					int count = adapter.getCount();
					for (int ii = 0; ii < count; ++ii)
					{
						UploadData data = (UploadData)adapter.getItem(ii);
						if (data.m_status != UploadData.STATE_COMPLETE && data.m_status != UploadData.STATE_FAILED)
						{
							((ListView)getView().findViewById(R.id.list)).setSelection(ii);
							break;
						}
					}
					calculateEnablement(getView());
					// cancelled uploads get queued again
					for (int ii = 0; ii < count; ++ii)
					{
						UploadData data = (UploadData)adapter.getItem(ii);
						if (data.m_status == UploadData.STATE_FAILED)
							data.m_status = UploadData.STATE_NEW;
					}
					((ListView)getView().findViewById(R.id.list)).setAdapter(adapter);
					
					Intent intent = new Intent();
					intent.setClass(getActivity(), com.bravazo.gfolio.SyncService.class);
					// The cast throws ClassCastException if the service returns a List that is not
					// an ArrayList.
					ArrayList<UploadData> uploads = (ArrayList<UploadData>)getService().getUploadData();
					intent.putExtra("UploadData", uploads);
					getActivity().startService(intent);

					getView().findViewById(R.id.clear).setVisibility(View.GONE);
					getView().findViewById(R.id.retry).setVisibility(View.GONE);
					getView().findViewById(R.id.cancel).setVisibility(View.VISIBLE);
					// Rebinding passes the host activity as the ServiceConnection, so the host
					// must implement that interface.
					getActivity().bindService(new Intent(getActivity(), SyncService.class), (ServiceConnection)getActivity(), Context.BIND_AUTO_CREATE);
				}
			}});
		// Clear and retry start hidden; calculateEnablement shows them only when every upload has
		// failed.
		view.findViewById(R.id.clear).setVisibility(View.GONE);
		view.findViewById(R.id.retry).setVisibility(View.GONE);
		
		((ListView)view.findViewById(R.id.list)).setFastScrollEnabled(false);
		SDKHelper.setFastScrollThumbColor((ListView)view.findViewById(R.id.list), this.getResources().getColor(com.bravazo.gfolio.R.color.accent));

		// Without a binder the list gets no adapter and the no-photos view keeps its loading text.
		SyncServiceBinder binder = getService();
		if (binder != null)
		{
			UploadingListAdapter adapter = new UploadingListAdapter(this, binder.getUploadData());
			((ListView)view.findViewById(R.id.list)).setAdapter(adapter);
			int count = adapter.getCount();
			for (int ii = 0; ii < count; ++ii)
			{
				UploadData data = (UploadData)adapter.getItem(ii);
				if (data.m_status != UploadData.STATE_COMPLETE && data.m_status != UploadData.STATE_FAILED)
				{
					((ListView)view.findViewById(R.id.list)).setSelection(ii);
					break;
				}
			}
			
			calculateEnablement(view);
			
			getService().setUploadServiceListener(this);
		}
		
		return view;
	}
	
	/**
	 * Requires the list to have an adapter set. Example: three uploads all STATE_FAILED show clear
	 * and retry and hide cancel; if any one is not failed, cancel is only enabled and visibilities
	 * stay as they were.
	 */
	public void calculateEnablement(View view)
	{
		int count = ((ListView)view.findViewById(R.id.list)).getAdapter().getCount();
		if (count > 0)
		{
			// Becomes false at the first upload whose status is not STATE_FAILED.
			boolean allCancelled = true;
			for (int ii = 0; ii < count; ++ii)
			{
				UploadData data = (UploadData)((ListView)view.findViewById(R.id.list)).getAdapter().getItem(ii);
				if (data.m_status != UploadData.STATE_FAILED)
				{
					allCancelled = false;
					break;
				}
			}
			view.findViewById(R.id.list).setVisibility(View.VISIBLE);
			view.findViewById(R.id.nophotos).setVisibility(View.GONE);
			if (allCancelled)
			{
				view.findViewById(R.id.clear).setVisibility(View.VISIBLE);
				view.findViewById(R.id.retry).setVisibility(View.VISIBLE);
				view.findViewById(R.id.cancel).setVisibility(View.GONE);
			}
			else
			{
				view.findViewById(R.id.cancel).setEnabled(true);
			}
		}
		else
		{
			// An empty adapter replaces the list with the no-uploads message and disables cancel.
			view.findViewById(R.id.list).setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.nophotos)).setText(R.string.error_nouploadphotos);
			view.findViewById(R.id.nophotos).setVisibility(View.VISIBLE);
			view.findViewById(R.id.cancel).setEnabled(false);
		}
	}
	
	/**
	 * May be called off the UI thread, so the rebuild is posted with runOnUiThread; it is skipped
	 * when the fragment is detached or has no view.
	 */
	@Override
	public void uploadsChanged()
	{
		Activity activity = getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					View root = getView();
					if (root != null)
					{
						ListView lv = (ListView)root.findViewById(R.id.list);
						if (lv != null)
						{
							lv.setAdapter(new UploadingListAdapter(UploadingActivity.this, getService().getUploadData()));
							calculateEnablement(getView());
						}
					}
				}});
		}
	}
	
	/**
	 * Both delegates assume a bound service, since getService returns null when it is not.
	 */
	public void cancel(UploadData data)
	{
		getService().cancel(data);
	}
	
	public void setStatusListener(UploadData data, UploadListener listener)
	{
		getService().setListener(data, listener);
	}

}
