package com.bravazo.sharedlibrary;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The shared OkHttp client and the few request shapes the app sends through it.
 */
public class HttpUtils
{
	public static OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(30, TimeUnit.SECONDS)
			.readTimeout(60, TimeUnit.SECONDS)
			.build();

	/**
	 * Where the app reaches Google's hosts: the system property gfolio.google_root, e.g.
	 * "http://127.0.0.1:8300/" for the Drive replacement in stubs/drive. Empty or absent: Google.
	 */
	public static final String GOOGLE_ROOT = System.getProperty("gfolio.google_root", "");

	/**
	 * The address with its https://www.googleapis.com/ or https://accounts.google.com/ put on
	 * GOOGLE_ROOT when that is set; any other address as it is.
	 */
	public static String google(String url)
	{
		for (String host : new String[] { "https://www.googleapis.com/", "https://accounts.google.com/" })
		{
			if (!GOOGLE_ROOT.isEmpty() && url.startsWith(host))
				return GOOGLE_ROOT + url.substring(host.length());
		}
		return url;
	}

	private static Request.Builder request(String url, Map<String, String> headers)
	{
		Request.Builder builder = new Request.Builder().url(google(url));
		if (headers != null)
		{
			for (Map.Entry<String, String> header : headers.entrySet())
				builder.header(header.getKey(), header.getValue());
		}
		return builder;
	}

	/**
	 * GET with the given headers. The caller owns the response and must close it; any status is
	 * returned as it came.
	 */
	public static Response getResponse(String url, Map<String, String> headers) throws IOException
	{
		return client.newCall(request(url, headers).build()).execute();
	}

	/**
	 * GET of a text body. A non-2xx reply throws an IOException "<code> <body>".
	 */
	public static String getString(String url, Map<String, String> headers) throws IOException
	{
		try (Response response = getResponse(url, headers))
		{
			String body = response.body() != null ? response.body().string() : "";
			if (!response.isSuccessful())
				throw new IOException(response.code() + " " + body);
			return body;
		}
	}

	/**
	 * POST of an url-encoded form body. The Content-Type header, when given, decides the body's
	 * media type. A non-2xx reply throws an IOException "<code> <body>", which callers parse.
	 */
	public static String postForm(String url, Map<String, String> headers, String body) throws IOException
	{
		String contentType = "application/x-www-form-urlencoded";
		if (headers != null && headers.get("Content-Type") != null)
			contentType = headers.get("Content-Type");
		RequestBody requestBody = RequestBody.create(body, MediaType.parse(contentType));
		try (Response response = client.newCall(request(url, headers).post(requestBody).build()).execute())
		{
			String text = response.body() != null ? response.body().string() : "";
			if (!response.isSuccessful())
				throw new IOException(response.code() + " " + text);
			return text;
		}
	}
}
