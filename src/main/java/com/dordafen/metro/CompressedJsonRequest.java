/*
 * Fetches one JSON object with Volley and tells the server it accepts gzip. getHeaders adds
 * Accept-Encoding. parseNetworkResponse inflates the body itself when it starts with the gzip
 * magic bytes, decodes it with the response charset, and parses it. An empty body is treated as a
 * success with a null value. deliverResponse then passes the object, or null, to the listener.
 * Errors while inflating or parsing become a ParseError for the error listener.
 */
package com.dordafen.metro;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Volley request for a JSON object that asks the server for a gzip-compressed body. An empty body
 * is delivered as null; a body that is not JSON is a ParseError.
 */
public class CompressedJsonRequest extends Request<JSONObject> {
    private final Response.Listener<JSONObject> listener;

    public CompressedJsonRequest(int method, String url, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The parent's headers are copied into a new map, because the map the parent returns may
        // not accept put.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        headers.put("Accept-Encoding", "gzip");
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // A null body is handled like an empty one and ends up delivered as null.
            byte[] body = response.data != null ? response.data : new byte[0];
            // A gzip body always starts with 0x1f 0x8b (whether or not Content-Encoding says so),
            // and JSON text never does.
            if (body.length >= 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
                body = gunzip(body);
            }
            // The charset comes from Content-Type, else UTF-8. Trimming makes a body of only
            // whitespace count as empty.
            String text = new String(body, HttpHeaderParser.parseCharset(response.headers, "UTF-8")).trim();
            if (text.isEmpty()) {
                // Cache headers are parsed here as well, so that an empty reply can still be
                // cached like any other.
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            }
            return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Inflates the whole body in memory in 8 KB steps. A truncated or corrupt stream throws
     * IOException, which parseNetworkResponse turns into a ParseError.
     */
    private static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which stops the loop; with a non-empty
            // buffer it never returns 0 before then.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
