package com.bravazo.gfolio;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravazo.gfolio.operations.Bravazo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Where offline copies are kept (pref "dataDirectory", read by SDKHelper.getDataDirectoryProperty):
 * the app's folder on each storage volume (on older systems the removable mounts). Choosing one
 * stores it and returns RESULT_OK. Extra: account.
 */
public class DownloadLocationActivity extends SnapCompatLockActivity
{
	private final List<String> m_locations = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.pref_sync_location);
		if (SDKHelper.VERSION >= Build.VERSION_CODES.KITKAT)
		{
			File[] dirs = SDKHelper.getExternalFilesDirs(this);
			if (dirs != null)
			{
				for (File dir : dirs)
				{
					if (dir != null)
						m_locations.add(dir.getAbsolutePath() + "/");
				}
			}
		}
		else
		{
			for (String mount : getExternalMounts())
				m_locations.add(mount + "/");
		}
		final ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, m_locations));
		int current = m_locations.indexOf(SDKHelper.getDataDirectoryProperty(this));
		if (current >= 0)
			list.setItemChecked(current, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(DownloadLocationActivity.this).edit();
				editor.putString("dataDirectory", m_locations.get(position));
				SDKHelper.commit(editor);
				setResult(RESULT_OK);
				finish();
			}
		});
		setContentView(list);
	}

	/**
	 * The mount points of removable storage, from /proc/mounts: vfat, exfat, sdcardfs or fuse
	 * file systems under /storage or /mnt, leaving out the emulated (internal) one and secure or
	 * app containers.
	 */
	public static List<String> getExternalMounts()
	{
		List<String> mounts = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts")))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				StringTokenizer st = new StringTokenizer(line, " ");
				if (st.countTokens() < 3)
					continue;
				st.nextToken();
				String path = st.nextToken();
				String type = st.nextToken();
				if (!(path.startsWith("/storage/") || path.startsWith("/mnt/")))
					continue;
				if (path.contains("emulated") || path.contains("secure") || path.contains("asec") || path.contains("obb"))
					continue;
				if ((type.equals("vfat") || type.equals("exfat") || type.equals("sdcardfs") || type.equals("fuse")) && !mounts.contains(path))
					mounts.add(path);
			}
		}
		catch (IOException e)
		{
			Bravazo.log("", e);
		}
		return mounts;
	}
}
