/*
 * Lists a media server's container children by sending ContentDirectory Browse requests page by
 * page and turns the DIDL-Lite answers into JSON photo maps. loadJSON drives the loop: browse
 * posts the SOAP envelope, parse builds a namespace-aware DOM, text pulls out the result fields,
 * and addItems hands each DIDL child to toJSON. toJSON picks the resources and fills the map
 * through mimeOf, fileName, durationMillis and dateMillis. All methods are static and share no
 * state.
 */
package com.bravazo.sharedlibrary;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Lists a media server's folders, photos and videos with the ContentDirectory Browse action (SOAP
 * over HTTP) and turns the DIDL-Lite it answers into photo maps.
 */
public class DLNALoadMedia
{
	/**
	 * Serves both as the Browse element's namespace and in the SOAPACTION header, so the two
	 * always agree.
	 */
	private static final String SERVICE = "urn:schemas-upnp-org:service:ContentDirectory:1";
	/**
	 * Children asked for per request; also the short-page limit that ends paging when TotalMatches
	 * is 0.
	 */
	private static final int PAGE = 200;

	/**
	 * The children of the container parentId ("0" is the server's root): containers become folders,
	 * image and video items with a resource become photos and videos. Audio and other items are left
	 * out. title (the container's title) only names it in errors. Throws a RuntimeException whose
	 * message starts with "dlna_null_connect" and the HTTP status when the server refuses.
	 */
	public static JSONArray loadJSON(Context context, DLNAConnection connection, String parentId, String title)
	{
		JSONArray array = new JSONArray();
		try
		{
			int start = 0;
			while (true)
			{
				Document response = parse(browse(connection.getControlUrl(), parentId, start, PAGE));
				// Result carries the DIDL-Lite as escaped text; getTextContent unescapes it, so it
				// is parsed again as its own document.
				String didl = text(response.getDocumentElement(), "Result");
				// A missing or non-numeric count becomes 0 through parseInt, which ends the loop
				// after this page.
				int returned = parseInt(text(response.getDocumentElement(), "NumberReturned"), 0);
				int total = parseInt(text(response.getDocumentElement(), "TotalMatches"), 0);
				if (didl != null && !didl.isEmpty())
					addItems(array, parse(didl), connection.getType());
				// start moves by what came back, not by PAGE. E.g. TotalMatches 450: pages at 0,
				// 200 and 400 bring start to 200, 400 and 450, and the loop stops at 450 >= 450.
				start += returned;
				// Some servers give TotalMatches 0; then paging stops at a short page.
				if (returned == 0 || (total > 0 ? start >= total : returned < PAGE))
					break;
			}
		}
		catch (IOException e)
		{
			// The title is added to the message so the error names the container; the exception is
			// wrapped unchecked.
			throw new RuntimeException(e.getMessage() + " (" + title + ")", e);
		}
		return array;
	}

	/**
	 * The URL a player should get for a video: the server's transcoded resource when it offers one,
	 * else the original.
	 */
	public static String transcodedVideoUrl(Context context, DLNAItem item)
	{
		if (item.getTranscodedUrl() != null)
			return item.getTranscodedUrl();
		return item.getUrl();
	}

	static String browse(String controlUrl, String objectId, int start, int count) throws IOException
	{
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<s:Body><u:Browse xmlns:u=\"" + SERVICE + "\">"
				+ "<ObjectID>" + escape(objectId) + "</ObjectID>"
				+ "<BrowseFlag>BrowseDirectChildren</BrowseFlag>"
				+ "<Filter>*</Filter>"
				+ "<StartingIndex>" + start + "</StartingIndex>"
				+ "<RequestedCount>" + count + "</RequestedCount>"
				+ "<SortCriteria></SortCriteria>"
				+ "</u:Browse></s:Body></s:Envelope>";
		HttpURLConnection http = (HttpURLConnection) new URL(controlUrl).openConnection();
		try
		{
			http.setConnectTimeout(10000);
			http.setReadTimeout(30000);
			http.setDoOutput(true);
			http.setRequestMethod("POST");
			http.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			http.setRequestProperty("SOAPACTION", "\"" + SERVICE + "#Browse\"");
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length is that of the UTF-8 bytes, not the string's characters; fixed-length
			// mode sends it as Content-Length and streams the body unbuffered.
			http.setFixedLengthStreamingMode(bytes.length);
			try (OutputStream out = http.getOutputStream())
			{
				out.write(bytes);
			}
			// Any status other than 200 becomes an IOException with the code and the control URL.
			int code = http.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("dlna_null_connect" + code + " " + controlUrl);
			return read(http.getInputStream());
		}
		finally
		{
			http.disconnect();
		}
	}

	static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			// The whole body is gathered before decoding, so a multi-byte character split between
			// reads stays intact.
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	static Document parse(String xml) throws IOException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// text() and toJSON find title, class and res by local name whatever their prefix,
			// which a parser that is not namespace-aware cannot report.
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception e)
		{
			// Parser setup and parse failures alike become an IOException, so loadJSON's one catch
			// handles them.
			throw new IOException("Unreadable XML from media server", e);
		}
	}

	/**
	 * Text of the first descendant element with this local name, or null.
	 */
	static String text(Element parent, String localName)
	{
		NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		// The "*" namespace matches any prefix; all descendants are searched in document order,
		// not only direct children.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	private static void addItems(JSONArray array, Document didl, long serverType)
	{
		// Only direct children of the DIDL-Lite root are visited; whitespace text nodes between
		// them are skipped.
		for (Node node = didl.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (!(node instanceof Element))
				continue;
			try
			{
				JSONObject o = toJSON((Element) node, serverType);
				if (o != null)
					array.put(o);
			}
			catch (JSONException e)
			{
				// A bad entry is logged and dropped; the rest of the page still loads.
				Logger.log("", e);
			}
		}
	}

	static JSONObject toJSON(Element element, long serverType) throws JSONException
	{
		String kind = element.getLocalName();
		String objectId = element.getAttribute("id");
		String title = text(element, "title");
		if (title == null)
			title = objectId;
		String upnpClass = text(element, "class");
		JSONObject o = new JSONObject();
		o.put(PhotoUtils.getPROP_LOCAL_TYPE(), PhotoUtils.TYPE_DLNA);
		// The "dlna." prefix is the one DLNAItem.stripId removes again.
		o.put("id", "dlna." + objectId);
		o.put(DLNAItem.PROP_DLNA_ID, objectId);
		o.put(PhotoUtils.getPROP_DLNA_TYPE(), serverType);
		o.put("title", title);
		String albumArt = text(element, "albumArtURI");
		if ("container".equals(kind))
		{
			o.put("type", "folder");
			o.put("name", title);
			if (albumArt != null)
				o.put(PhotoUtils.getPROP_THUMBNAIL_URL(), albumArt);
			return o;
		}
		// Items without a upnp:class and elements that are neither container nor item yield null,
		// which addItems skips.
		if (!"item".equals(kind) || upnpClass == null)
			return null;
		String type;
		String mediaPrefix;
		if (upnpClass.startsWith("object.item.imageItem"))
		{
			type = "photo";
			mediaPrefix = "image/";
		}
		else if (upnpClass.startsWith("object.item.videoItem"))
		{
			type = "video";
			mediaPrefix = "video/";
		}
		else
			return null;

		Element main = null;
		String thumbnail = albumArt;
		String transcoded = null;
		NodeList resources = element.getElementsByTagNameNS("*", "res");
		// One pass sorts the resources: a JPEG_TN one is the thumbnail unless albumArtURI gave
		// one; the first whose type matches the media prefix is main; for a video, a later
		// video/mp4 one is kept as transcoded only when main is not MP4. E.g. video/x-matroska
		// then video/mp4: main is the MKV, transcoded the MP4.
		for (int i = 0; i < resources.getLength(); ++i)
		{
			Element res = (Element) resources.item(i);
			String mime = mimeOf(res.getAttribute("protocolInfo"));
			if (res.getAttribute("protocolInfo").contains("JPEG_TN"))
			{
				if (thumbnail == null)
					thumbnail = res.getTextContent().trim();
			}
			else if (main == null && mime.startsWith(mediaPrefix))
				main = res;
			else if (main != null && transcoded == null && "video".equals(type) && mime.equals("video/mp4") && !mimeOf(main.getAttribute("protocolInfo")).equals("video/mp4"))
				transcoded = res.getTextContent().trim();
		}
		if (main == null)
			return null;
		String url = main.getTextContent().trim();
		String mime = mimeOf(main.getAttribute("protocolInfo"));
		String name = fileName(title, url, mime);
		o.put("type", type);
		o.put("name", name);
		o.put(PhotoUtils.getPROP_FILENAME(), name);
		o.put(PhotoUtils.getPROP_URL(), url);
		o.put(PhotoUtils.getPROP_MIMETYPE(), mime);
		if (thumbnail != null)
			o.put(PhotoUtils.getPROP_THUMBNAIL_URL(), thumbnail);
		if (transcoded != null)
			o.put(DLNAItem.PROP_TRANSCODED_URL, transcoded);
		if (!main.getAttribute("size").isEmpty())
			o.put(PhotoUtils.getPROP_SIZE(), Long.parseLong(main.getAttribute("size")));
		String resolution = main.getAttribute("resolution");
		// "1920x1080" gives width 1920 and height 1080; an 'x' at index 0 or none skips both, and
		// an unparsable half becomes 0.
		int x = resolution.indexOf('x');
		if (x > 0)
		{
			o.put(PhotoUtils.getPROP_WIDTH(), parseInt(resolution.substring(0, x), 0));
			o.put(PhotoUtils.getPROP_HEIGHT(), parseInt(resolution.substring(x + 1), 0));
		}
		if (!main.getAttribute("duration").isEmpty())
			o.put(PhotoUtils.getPROP_DURATION(), durationMillis(main.getAttribute("duration")));
		Long date = dateMillis(text(element, "date"));
		if (date != null)
			o.put(PhotoUtils.getPROP_DATE_TAKEN(), date);
		return o;
	}

	/**
	 * The content type of a protocolInfo "http-get:*:image/jpeg:DLNA.ORG_PN=...".
	 */
	static String mimeOf(String protocolInfo)
	{
		String[] parts = protocolInfo.split(":");
		// Fewer than three fields give "", which matches no media prefix, so such a resource never
		// becomes main.
		return parts.length > 2 ? parts[2].toLowerCase(Locale.US) : "";
	}

	/**
	 * DIDL titles usually lack the extension; the name gets the resource URL's extension, else
	 * one from the content type, so that checks on the name's extension work.
	 */
	static String fileName(String title, String url, String mime)
	{
		String path = url;
		// The query is cut so a dot in it is not read as an extension.
		int query = path.indexOf('?');
		if (query >= 0)
			path = path.substring(0, query);
		String ext = null;
		int dot = path.lastIndexOf('.');
		if (dot > path.lastIndexOf('/'))
			ext = path.substring(dot + 1).toLowerCase(Locale.US);
		if (ext == null || ext.isEmpty())
		{
			int slash = mime.indexOf('/');
			ext = slash >= 0 ? mime.substring(slash + 1) : "";
			if (ext.equals("jpeg"))
				ext = "jpg";
		}
		// No known extension, or a title already ending in it whatever its case, leaves the title
		// as it is: "Beach" becomes "Beach.jpg", "Beach.JPG" stays.
		if (ext.isEmpty() || title.toLowerCase(Locale.US).endsWith("." + ext))
			return title;
		return title + "." + ext;
	}

	/**
	 * "H+:MM:SS[.F+]" to milliseconds.
	 */
	static long durationMillis(String duration)
	{
		String[] parts = duration.split(":");
		double seconds = 0;
		// Each field multiplies the total so far by 60: "0:01:30.500" gives 0, then 1, then 90.5
		// seconds, returned as 90500.
		for (String part : parts)
			seconds = seconds * 60 + Double.parseDouble(part);
		return Math.round(seconds * 1000);
	}

	/**
	 * dc:date: "yyyy-MM-dd'T'HH:mm:ss" (local time of the server's files) or "yyyy-MM-dd".
	 */
	static Long dateMillis(String date)
	{
		if (date == null)
			return null;
		// The longer pattern goes first; a date-only value fails it and falls to the second. Both
		// parse in the device's default time zone.
		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };
		for (String pattern : patterns)
		{
			try
			{
				return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
			}
			catch (ParseException e)
			{
			}
		}
		return null;
	}

	private static int parseInt(String text, int fallback)
	{
		try
		{
			// A null text throws here as well and is caught, so a missing field also gives the
			// fallback.
			return Integer.parseInt(text.trim());
		}
		catch (RuntimeException e)
		{
			return fallback;
		}
	}

	private static String escape(String text)
	{
		// & is replaced first so the entities added after it are not escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
