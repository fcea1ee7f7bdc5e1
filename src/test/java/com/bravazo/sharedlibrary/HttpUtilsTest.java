/*
 * Starts a NanoHTTPD server on a free loopback port. It answers URIs ending in /token with 400 and
 * a JSON error body, and every other URI with 200 and "hello". The test then checks that
 * HttpUtils.getString returns the body, and that HttpUtils.postForm throws an IOException whose
 * message is the status code, a space and the body.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bravazo.sharedlibrary.webserver.NanoHTTPD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * HttpUtils against a NanoHTTPD server on loopback: a refused form post becomes an IOException
 * "<code> <body>", which the token code parses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpUtilsTest
{
	private static class Server extends NanoHTTPD
	{
		Server()
		{
			// Port 0 lets the system pick a free port; the test reads it back with
			// getListeningPort after start.
			super("127.0.0.1", 0);
		}

		@Override
		public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> params, Map<String, String> files)
		{
			boolean refuse = uri.endsWith("/token");
			byte[] body = (refuse ? "{\"error\":\"invalid_grant\"}" : "hello").getBytes(StandardCharsets.UTF_8);
			// The length passed is the UTF-8 byte count of the body.
			return new Response(refuse ? fi.iki.elonen.NanoHTTPD.Response.Status.BAD_REQUEST : fi.iki.elonen.NanoHTTPD.Response.Status.OK,
					"text/plain", new ByteArrayInputStream(body), body.length);
		}
	}

	@Test
	public void postFormErrorCarriesStatusAndBody() throws Exception
	{
		Server server = new Server();
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getListeningPort();
			assertEquals("hello", HttpUtils.getString(base + "/info", Collections.singletonMap("User-Agent", "test")));
			try
			{
				HttpUtils.postForm(base + "/token", Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"), "grant_type=refresh_token");
				// fail() throws an AssertionError, which the IOException catch does not intercept.
				fail();
			}
			catch (IOException e)
			{
				assertEquals("400 {\"error\":\"invalid_grant\"}", e.getMessage());
			}
		}
		finally
		{
			// Stopped in finally so the listening socket is released even when an assertion fails.
			server.stop();
		}
	}
}
