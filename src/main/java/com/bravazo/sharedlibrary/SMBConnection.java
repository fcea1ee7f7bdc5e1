package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

/**
 * A saved SMB share: server (host name or address), share and the credentials (an empty user
 * means guest). The network tab starts at the share's root folder "/".
 */
public class SMBConnection
{
	/**
	 * Created once, under the class lock in context(), on first use; every credential context is
	 * derived from it.
	 */
	private static CIFSContext sBaseContext;
	// by credentials: an edited password must not reuse the old context
	private static final Map<String, CIFSContext> sContexts = new HashMap<>();

	private final String mServer;
	private final String mShare;
	private final String mDomain;
	private final String mUser;
	private final String mPassword;

	/**
	 * user may be "DOMAIN\\user"; empty means guest.
	 */
	public SMBConnection(String server, String share, String user, String password)
	{
		mServer = server;
		mShare = share;
		// Example: "WORK\\ann" gives domain "WORK" and user "ann". The test is slash > 0, so
		// "\\ann" has no domain and keeps the backslash in the user.
		user = user == null ? "" : user;
		int slash = user.indexOf('\\');
		mDomain = slash > 0 ? user.substring(0, slash) : "";
		mUser = slash > 0 ? user.substring(slash + 1) : user;
		mPassword = password == null ? "" : password;
	}

	public String getServer()
	{
		return mServer;
	}

	public String getShare()
	{
		return mShare;
	}

	private String userName()
	{
		return mDomain.isEmpty() ? mUser : mDomain + "\\" + mUser;
	}

	public String toDisplayName()
	{
		return mShare + " (" + mServer + ")";
	}

	@Override
	public String toString()
	{
		return "\\\\" + mServer + "\\" + mShare;
	}

	/**
	 * The password is left out, so a connection whose password was edited still equals the old
	 * one; hashCode uses the same four fields to stay consistent.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof SMBConnection))
			return false;
		SMBConnection c = (SMBConnection) o;
		return Objects.equals(mServer, c.mServer) && Objects.equals(mShare, c.mShare)
				&& mDomain.equals(c.mDomain) && mUser.equals(c.mUser);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(mServer, mShare, mDomain, mUser);
	}

	/**
	 * fromJSON reads these keys back; optString yields "" for a missing key, which the constructor
	 * treats as guest or no password.
	 */
	JSONObject toJSON() throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("server", mServer);
		o.put("share", mShare);
		o.put("user", userName());
		o.put("password", mPassword);
		return o;
	}

	static SMBConnection fromJSON(JSONObject o)
	{
		return new SMBConnection(o.optString("server"), o.optString("share"), o.optString("user"), o.optString("password"));
	}

	/**
	 * The jcifs context carrying this connection's credentials. All connections share one
	 * transport pool.
	 */
	CIFSContext context()
	{
		// Server, domain, user and password all go into the key, separated by newlines, so any
		// change to them gets a fresh context.
		String key = mServer + "\n" + mDomain + "\n" + mUser + "\n" + mPassword;
		synchronized (SMBConnection.class)
		{
			CIFSContext context = sContexts.get(key);
			if (context != null)
				return context;
			if (sBaseContext == null)
			{
				try
				{
					Properties properties = new Properties();
					// The response timeout is in milliseconds: 30 seconds.
					properties.setProperty("jcifs.smb.client.responseTimeout", "30000");
					sBaseContext = new BaseContext(new PropertyConfiguration(properties));
				}
				catch (CIFSException e)
				{
					// connect() catches Throwable, so a failure here makes it return false rather
					// than crash.
					throw new IllegalStateException(e);
				}
			}
			// An empty user selects jcifs guest credentials; the method name is spelled as the
			// library spells it.
			if (mUser.isEmpty())
				context = sBaseContext.withGuestCrendentials();
			else
				context = sBaseContext.withCredentials(new NtlmPasswordAuthenticator(mDomain, mUser, mPassword));
			sContexts.put(key, context);
			return context;
		}
	}

	/**
	 * smb:// URL of a path inside the share ("/" the share itself). Folders end with "/".
	 */
	String url(String path)
	{
		if (path == null || path.isEmpty())
			path = "/";
		if (!path.startsWith("/"))
			path = "/" + path;
		return "smb://" + mServer + "/" + mShare + path;
	}

	/**
	 * Connects and reads the root folder of the share: true when the share can be listed with these
	 * credentials. Runs network I/O: call off the main thread.
	 */
	public boolean connect()
	{
		// try-with-resources closes the SmbFile. Listing the root is the actual test, because
		// constructing it does no network I/O.
		try (SmbFile root = new SmbFile(url("/"), context()))
		{
			root.listFiles();
			return true;
		}
		catch (Throwable t)
		{
			Logger.log("SMB connect failed for " + this, t);
			return false;
		}
	}

	/**
	 * Opens the add (connection null) or edit dialog of a share. The connection is tried before it
	 * is saved; a blank share lets the user pick one of the server's shares. A working connection is
	 * saved, made active and its tab selected.
	 */
	public static void addNetwork(final Activity activity, final LocalTabHelper tabHelper, final SMBConnection connection)
	{
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16 dp in pixels: at density 2.0 that is 32 px at the sides and 16 px on top.
		int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad / 2, pad, 0);
		final EditText server = field(activity, layout, R.string.smb_server, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, connection == null ? null : connection.mServer);
		final EditText share = field(activity, layout, R.string.smb_share, InputType.TYPE_CLASS_TEXT, connection == null ? null : connection.mShare);
		final EditText user = field(activity, layout, R.string.smb_user, InputType.TYPE_CLASS_TEXT, connection == null ? null : connection.userName());
		final EditText password = field(activity, layout, R.string.smb_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, connection == null ? null : connection.mPassword);

		new AlertDialog.Builder(activity)
				.setTitle(R.string.network_share_add)
				.setView(layout)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Server, share and user are trimmed, but the password is not, so leading
						// or trailing spaces in it are kept.
						SMBConnection candidate = new SMBConnection(server.getText().toString().trim(), share.getText().toString().trim(),
								user.getText().toString().trim(), password.getText().toString());
						tryConnection(activity, tabHelper, connection, candidate);
					}
				})
				.show();
	}

	private static EditText field(Activity activity, LinearLayout layout, int hint, int inputType, String value)
	{
		EditText editText = new EditText(activity);
		editText.setHint(hint);
		editText.setSingleLine(true);
		editText.setInputType(inputType);
		if (value != null)
			editText.setText(value);
		layout.addView(editText);
		return editText;
	}

	private static void tryConnection(final Activity activity, final LocalTabHelper tabHelper, final SMBConnection old, final SMBConnection candidate)
	{
		// connect and listShares do network I/O, so they run here; every dialog and save step is
		// posted back with runOnUiThread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// A blank share lists the server's shares instead. The chosen name builds a new
				// candidate with the same server and credentials, and it goes through
				// tryConnection again, so it is still tested by connect.
				if (candidate.mShare.isEmpty())
				{
					final List<String> shares = LoadSMBPhotos.listShares(candidate);
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// No shares counts as failure; failed() does its own finishing check.
							if (shares.isEmpty())
							{
								failed(activity, candidate);
								return;
							}
							// The activity may have closed during the network call, and a dialog
							// must not be shown on it then.
							if (activity.isFinishing() || activity.isDestroyed())
								return;
							final String[] names = shares.toArray(new String[0]);
							new AlertDialog.Builder(activity).setTitle(R.string.smb_share)
									.setItems(names, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											tryConnection(activity, tabHelper, old, new SMBConnection(candidate.mServer, names[which], candidate.userName(), candidate.mPassword));
										}
									}).show();
						}
					});
					return;
				}
				final boolean ok = candidate.connect();
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (!ok)
						{
							failed(activity, candidate);
							return;
						}
						// The old entry is removed only after the new one connects, so a failed
						// edit leaves the saved share in place.
						if (old != null)
							LoadSMBPhotos.removeConnection(activity, old);
						LoadSMBPhotos.makeActiveConnection(activity, candidate);
						if (tabHelper != null)
							tabHelper.selectTab(LocalTabHelper.TYPE_NETWORK);
					}
				});
			}
		}).start();
	}

	private static void failed(Activity activity, SMBConnection candidate)
	{
		if (activity.isFinishing() || activity.isDestroyed())
			return;
		// The message names the share in toString's "\\\\server\\share" form.
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(R.string.smb_failed, candidate.toString()))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
