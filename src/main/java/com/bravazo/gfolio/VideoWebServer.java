/*
 * Runs a small NanoHTTPD server that proxies a GET for the address in the "url" request parameter.
 * serve rejects any address without the fixed prefix and adds a GData-Version header. It also adds
 * an Authorization header built from the stored Account. It then fetches the address through
 * HttpUtils and copies the upstream status, content type, headers and body stream into a chunked
 * response. It returns null on rejection or on any Throwable.
 */
package com.bravazo.gfolio;

import android.content.Context;

import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.sharedlibrary.HttpUtils;
import com.bravazo.sharedlibrary.webserver.NanoHTTPD;

import java.io.BufferedInputStream;
import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;

public class VideoWebServer extends NanoHTTPD
{
    public String mHostname;
    public int mPort ;

	Context mContext;

    public VideoWebServer(Context context, String hostname, int port)
    {
        super(hostname, port);
        mHostname = hostname;
        mPort = port;
        mContext = context;
    }

    /**
     * Wraps the upstream code and message; a 404 with message "Not Found" gives the description
     * "404 Not Found".
     */
    public class Status implements Response.IStatus
    {
        private final int requestStatus;
        private final String description;

        Status(int requestStatus, String description)
        {
            this.requestStatus = requestStatus;
            this.description = description;
        }

        @Override
        public int getRequestStatus()
        {
            return requestStatus;
        }

        @Override
        public String getDescription()
        {
            return "" + requestStatus + " " + description;
        }
    }

    @Override
    public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> params, Map<String, String> files)
    {
        // Proxies the "url" parameter with the account's authorization and streams the result back;
        // only Drive's own addresses are fetched, so the authorization goes nowhere else
        try
        {
            String url = params.get("url");
            // A missing parameter makes startsWith throw, which the catch below turns into a null
            // response.
            if (!url.startsWith("https://www.googleapis.com/"))
                return null;

            Map<String, String> props = new HashMap<>();
            props.put("GData-Version", "2");
            Account account = Account.restore(mContext);
            if (account != null && account.getSession() != null)
            {
                // OAuth accounts run login before the session is read and sent as a Bearer token;
                // other accounts send it in the GoogleLogin scheme.
                if (account.isOAuth())
                {
                    SnapBasicOperations.login(mContext, account);
                    props.put("Authorization", "Bearer " + account.getSession());
                }
                else
                {
                    props.put("Authorization", "GoogleLogin auth=" + account.getSession());
                }
            }
            Bravazo.log("Dev - requesting url: " + url);

            okhttp3.Response res = HttpUtils.getResponse(url, props);
            String contentType = "";
            if (res.header("content-type") != null)
                contentType = res.header("content-type");

            Bravazo.log("Dev - request to " + url + " = " + contentType + " rc: "+res.code());

            // Length -1 is passed because the body is streamed at an unknown size; chunked
            // transfer is turned on below.
            Response r = new Response(new Status(res.code(), res.message()), contentType, new BufferedInputStream(res.body().byteStream()), -1);
            // OkHttp's Headers iterate as name/value pairs, and each one is copied to the outgoing
            // response.
            for (Pair pair : res.headers())
            {
                if (pair != null)
                    r.addHeader((String) pair.component1(), (String) pair.component2());
            }

            r.setChunkedTransfer(true);
            r.setRequestMethod(Method.GET);
            return r;
        }
        catch (Throwable ex)
        {
            Bravazo.log("", ex);
        }
        return null;
    }

}
