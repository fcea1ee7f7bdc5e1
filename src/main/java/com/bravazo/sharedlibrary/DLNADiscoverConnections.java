/*
 * Discovery runs in two stages. discover sends SSDP M-SEARCH requests on one thread per IPv4
 * address of each interface that is up, and parseLocation collects the LOCATION headers of the
 * answers. describe then fetches each description, and fromDescription turns its ContentDirectory
 * service into a DLNAConnection. Saved servers live in the default SharedPreferences as a JSON
 * array, and the active server is stored separately as its own JSON object, not as an index. Each
 * change loads the list, edits it and writes both keys back through save.
 */
package com.bravazo.sharedlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds UPnP media servers (SSDP M-SEARCH over UDP multicast, then each answer's device
 * description) and keeps the saved servers and the active one.
 */
public class DLNADiscoverConnections
{
	private static final String PREF_CONNECTIONS = "dlna_connections";
	private static final String PREF_ACTIVE = "dlna_active_connection";
	private static final String SSDP_GROUP = "239.255.255.250";
	private static final int SSDP_PORT = 1900;
	private static final String SEARCH_TARGET = "urn:schemas-upnp-org:device:MediaServer:1";
	/**
	 * This is the listening window per address, and it also sets the MX value sent: 3000 ms gives
	 * MX 2.
	 */
	private static final int DISCOVERY_MILLIS = 3000;

	private static SharedPreferences prefs(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static List<DLNAConnection> loadDLNAConnections(Context context)
	{
		List<DLNAConnection> list = new ArrayList<>();
		try
		{
			// A missing preference parses as an empty array. A malformed entry ends the loop
			// there, and the entries read before it are still returned.
			JSONArray array = new JSONArray(prefs(context).getString(PREF_CONNECTIONS, "[]"));
			for (int i = 0; i < array.length(); ++i)
				list.add(DLNAConnection.fromJSON(array.getJSONObject(i)));
		}
		catch (JSONException e)
		{
			Logger.log("", e);
		}
		return list;
	}

	private static void save(Context context, List<DLNAConnection> list, DLNAConnection active)
	{
		try
		{
			JSONArray array = new JSONArray();
			for (DLNAConnection c : list)
				array.put(c.toJSON());
			// commit writes synchronously, so the next load sees the change. A null active value
			// removes the key, and activeConnection then returns null.
			prefs(context).edit().putString(PREF_CONNECTIONS, array.toString())
					.putString(PREF_ACTIVE, active == null ? null : active.toJSON().toString()).commit();
		}
		catch (JSONException e)
		{
			Logger.log("", e);
		}
	}

	public static DLNAConnection activeConnection(Context context)
	{
		String json = prefs(context).getString(PREF_ACTIVE, null);
		if (json == null)
			return null;
		try
		{
			return DLNAConnection.fromJSON(new JSONObject(json));
		}
		catch (JSONException e)
		{
			Logger.log("", e);
			return null;
		}
	}

	/**
	 * Saves the server; a saved server with the same id is replaced (its address may have changed).
	 */
	public static void addConnection(Context context, DLNAConnection connection)
	{
		List<DLNAConnection> list = loadDLNAConnections(context);
		// indexOf uses DLNAConnection.equals, so a saved entry matches by id only.
		int index = list.indexOf(connection);
		if (index >= 0)
			list.set(index, connection);
		else
			list.add(connection);
		DLNAConnection active = activeConnection(context);
		// If the replaced server is the active one, the active copy is rewritten as well, so it
		// does not keep the old location or control URL. With no active server, nothing becomes
		// active.
		save(context, list, connection.equals(active) ? connection : active);
	}

	public static void makeActiveConnection(Context context, DLNAConnection connection)
	{
		List<DLNAConnection> list = loadDLNAConnections(context);
		// contains matches by id, so an existing entry with this id stays as it is in the list,
		// while the active copy saved is the record passed in.
		if (!list.contains(connection))
			list.add(connection);
		save(context, list, connection);
	}

	/**
	 * Forgets the active server. The first other saved server, if any, becomes active.
	 */
	public static void disconnectActiveConnection(Context context)
	{
		List<DLNAConnection> list = loadDLNAConnections(context);
		// With no active server, remove finds nothing. In either case the first remaining saved
		// server becomes active.
		list.remove(activeConnection(context));
		save(context, list, list.isEmpty() ? null : list.get(0));
	}

	/**
	 * Searches the local networks for media servers and lets the user pick one, which is saved,
	 * made active and its tab selected.
	 */
	public static void startAddConnectionWizard(final Activity activity, final LocalTabHelper tabHelper)
	{
		// The dialog is indeterminate and cancelable. Cancelling only hides it: the search thread
		// keeps running and still shows its result.
		final ProgressDialog progress = ProgressDialog.show(activity, activity.getString(R.string.dlna_add), activity.getString(R.string.dlna_searching), true, true);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final List<DLNAConnection> found = discover(activity, DISCOVERY_MILLIS);
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The dialogs are skipped if the activity is closing when the search ends,
						// because they need a live window.
						if (activity.isFinishing())
							return;
						progress.dismiss();
						if (found.isEmpty())
						{
							new AlertDialog.Builder(activity).setMessage(R.string.dlna_none).setPositiveButton(android.R.string.ok, null).show();
							return;
						}
						String[] names = new String[found.size()];
						for (int i = 0; i < names.length; ++i)
							names[i] = found.get(i).getTitle();
						new AlertDialog.Builder(activity).setTitle(R.string.dlna_add).setItems(names, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								addConnection(activity, found.get(which));
								makeActiveConnection(activity, found.get(which));
								if (tabHelper != null)
									tabHelper.selectTab(LocalTabHelper.TYPE_DLNA);
							}
						}).show();
					}
				});
			}
		}).start();
	}

	/**
	 * Media servers answering an M-SEARCH sent from every IPv4 address of every interface that is
	 * up, within timeoutMillis. Blocks: call off the main thread.
	 */
	public static List<DLNAConnection> discover(Context context, final int timeoutMillis)
	{
		// Worker threads add to this list concurrently. The lock around contains and add makes the
		// check-then-add one step, so a server heard from two addresses is kept once.
		final List<DLNAConnection> found = Collections.synchronizedList(new ArrayList<DLNAConnection>());
		List<Thread> threads = new ArrayList<>();
		try
		{
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (!networkInterface.isUp())
					continue;
				for (final InetAddress address : Collections.list(networkInterface.getInetAddresses()))
				{
					if (!(address instanceof Inet4Address))
						continue;
					Thread thread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							for (DLNAConnection c : discover(address, timeoutMillis))
							{
								synchronized (found)
								{
									if (!found.contains(c))
										found.add(c);
								}
							}
						}
					});
					thread.start();
					threads.add(thread);
				}
			}
			// All threads are started before any join, so the listening windows overlap and the
			// search takes about one timeoutMillis plus the description fetches.
			for (Thread thread : threads)
				thread.join();
		}
		catch (IOException | InterruptedException e)
		{
			// An interrupt or a failure listing interfaces ends the wait early. The servers found
			// so far are still returned, and threads not yet joined keep running.
			Logger.log("DLNA discovery", e);
		}
		// A copy is returned, so a thread still running cannot change the caller's list.
		return new ArrayList<>(found);
	}

	/**
	 * Media servers answering an M-SEARCH sent to the SSDP group from one local address.
	 */
	static List<DLNAConnection> discover(InetAddress localAddress, int timeoutMillis)
	{
		Set<String> locations = new LinkedHashSet<>();
		// MX is the longest delay, in seconds, a server may wait before answering. It is one
		// second less than the window, and at least 1: a 1500 ms window gives 1500/1000 - 1 = 0,
		// which is raised to 1.
		String search = "M-SEARCH * HTTP/1.1\r\n"
				+ "HOST: " + SSDP_GROUP + ":" + SSDP_PORT + "\r\n"
				+ "MAN: \"ssdp:discover\"\r\n"
				+ "MX: " + Math.max(1, timeoutMillis / 1000 - 1) + "\r\n"
				+ "ST: " + SEARCH_TARGET + "\r\n\r\n";
		// The socket is bound to this address on a free port, so the unicast replies to the search
		// come back to this socket.
		try (MulticastSocket socket = new MulticastSocket(new InetSocketAddress(localAddress, 0)))
		{
			// Without this, the multicast would leave by the default interface instead of the one
			// that owns this address.
			socket.setNetworkInterface(NetworkInterface.getByInetAddress(localAddress));
			byte[] bytes = search.getBytes(StandardCharsets.US_ASCII);
			DatagramPacket packet = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(SSDP_GROUP), SSDP_PORT);
			// sent twice: UDP may drop one
			socket.send(packet);
			socket.send(packet);
			// Each receive waits only for the time left, so a stream of answers cannot stretch the
			// window past timeoutMillis. The left <= 0 check keeps setSoTimeout from getting 0,
			// which means wait forever.
			long end = System.currentTimeMillis() + timeoutMillis;
			byte[] buffer = new byte[4096];
			while (true)
			{
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					break;
				socket.setSoTimeout((int) left);
				DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				try
				{
					socket.receive(answer);
				}
				catch (SocketTimeoutException e)
				{
					break;
				}
				String location = parseLocation(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII));
				// A set, because the request is sent twice and servers may answer each copy. Each
				// description is fetched only once.
				if (location != null)
					locations.add(location);
			}
		}
		catch (IOException e)
		{
			Logger.log("DLNA discovery from " + localAddress, e);
		}
		// Descriptions are read after the socket closes. Two locations of one device, with the
		// same UDN, give one connection.
		List<DLNAConnection> connections = new ArrayList<>();
		for (String location : locations)
		{
			DLNAConnection connection = describe(location);
			if (connection != null && !connections.contains(connection))
				connections.add(connection);
		}
		return connections;
	}

	/**
	 * The LOCATION header of an SSDP "200 OK" answer, or null for anything else.
	 */
	static String parseLocation(String answer)
	{
		// Both CRLF and bare LF line ends are accepted. Only a status line with 200 passes, so
		// NOTIFY announcements and error replies give null.
		String[] lines = answer.split("\r?\n");
		if (lines.length == 0 || !lines[0].startsWith("HTTP/") || !lines[0].contains(" 200"))
			return null;
		for (String line : lines)
		{
			int colon = line.indexOf(':');
			// Header names are compared case-insensitively and may have spaces before the colon.
			// Everything after the first colon is kept, so the colons inside the URL stay in the
			// value.
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("LOCATION"))
				return line.substring(colon + 1).trim();
		}
		return null;
	}

	/**
	 * Reads a device description and makes a connection of its ContentDirectory service; null when
	 * it cannot be read or the device (or its embedded devices) has no such service.
	 */
	static DLNAConnection describe(String location)
	{
		try
		{
			return fromDescription(location, DLNALoadMedia.read(new URL(location).openStream()));
		}
		catch (IOException e)
		{
			Logger.log("DLNA description " + location, e);
			return null;
		}
	}

	static DLNAConnection fromDescription(String location, String xml) throws IOException
	{
		Document document = DLNALoadMedia.parse(xml);
		Element root = document.getDocumentElement();
		String base = DLNALoadMedia.text(root, "URLBase");
		// A relative controlURL resolves against URLBase when the description gives one, otherwise
		// against the description's own URL. An absolute controlURL is used as it is.
		URL baseUrl = new URL(base != null && !base.isEmpty() ? base : location);
		// Matches service elements in any namespace and at any depth, so the services of embedded
		// devices are searched too.
		NodeList services = root.getElementsByTagNameNS("*", "service");
		for (int i = 0; i < services.getLength(); ++i)
		{
			Element service = (Element) services.item(i);
			String type = DLNALoadMedia.text(service, "serviceType");
			// Any ContentDirectory version passes the prefix match, and the first one in document
			// order is used.
			if (type == null || !type.startsWith("urn:schemas-upnp-org:service:ContentDirectory:"))
				continue;
			String control = new URL(baseUrl, DLNALoadMedia.text(service, "controlURL")).toString();
			// the device that holds this service
			Element device = (Element) service.getParentNode().getParentNode();
			String udn = DLNALoadMedia.text(device, "UDN");
			String title = DLNALoadMedia.text(device, "friendlyName");
			long serverType = DLNAConnection.typeOf(DLNALoadMedia.text(device, "manufacturer"), DLNALoadMedia.text(device, "modelName"));
			return new DLNAConnection(udn, title, location, control, serverType);
		}
		return null;
	}
}
