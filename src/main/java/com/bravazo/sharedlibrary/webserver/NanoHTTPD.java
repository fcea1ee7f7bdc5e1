package com.bravazo.sharedlibrary.webserver;

import java.io.InputStream;

/**
 * Base of the app's small HTTP servers, handing on to NanoHTTPD (org.nanohttpd:nanohttpd). Its
 * Response can be built by subclasses' code directly.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD
{
	public NanoHTTPD(String hostname, int port)
	{
		super(hostname, port);
	}

	public static class Response extends fi.iki.elonen.NanoHTTPD.Response
	{
		/**
		 * totalBytes -1 means the length is not known; the body is then sent until the stream ends.
		 */
		public Response(IStatus status, String mimeType, InputStream data, long totalBytes)
		{
			super(status, mimeType, data, totalBytes);
		}
	}
}
