/*
 * Adapts loopj response callbacks to an MIResultHandler, delivered on the main looper. For
 * requests cached under a key, success removes the cached copy, and failure marks it not ongoing
 * so MIHTTPRequestManager.resumeFailedRequests can resend it. Both paths read the server's "SRFR"
 * header to resend or flush cached requests, and its "Disable" header to set flags in MIStorage
 * settings. A successful body is parsed as a JSON object into a HashMap, and a body that doesn't
 * parse is routed to onFailure.
 */
package com.zalmerel.spine.huvendor;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MIHttpResponseHandler
 * Extends {@link com.loopj.android.http.AsyncHttpResponseHandler}
 */
public class MIHttpResponseHandler extends AsyncHttpResponseHandler {
    public MIResultHandler resultHandler = null;
    // Lk
    private String cacheKey = null;

    public   MIHttpResponseHandler(Looper looper) {
        super(looper);
    }

    /**
     * A null token means the request was never cached, so neither callback touches MIStorage.
     */
    public MIHttpResponseHandler(MIResultHandler rh, String token) {
        this(Looper.getMainLooper());

        // cacheKey is the request token under which the request is cached
        cacheKey = token;
        resultHandler = rh;
    }

    /**
     * onSuccess
     * Do something when success
     */
    public void onSuccess(HashMap res) {
        if (resultHandler != null) {
            resultHandler.onSuccess(res, null);
        }
    }


    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // Decaching happens before parsing, so a body that later fails to parse still counts as
        // delivered: onFailure finds no entry and leaves the cache alone.
        if (null != cacheKey) {
            // clear the cached object if submission succeed
            MIStorage.sharedManager().decache(cacheKey);
        }

        String srfr = "0";
        String disable = "0";
        // If a header repeats, the last value wins; with no headers, both values stay "0" and this
        // block is skipped.
        if ((headers != null) && (headers.length > 0)) {

            for (Header header : headers) {
                if (header.getName().equalsIgnoreCase("SRFR")) {
                    srfr = header.getValue();

                }
                if (header.getName().equalsIgnoreCase("Disable")) {
                    disable = header.getValue();
                }
            }
            // "1" and "2" each resend one cached request, "-1" empties the cache in memory only,
            // and "-2" empties it and saves; other values do nothing.
            if (srfr.equalsIgnoreCase("2")) {
                MIHTTPRequestManager.resumeFailedRequests();
            } else if (srfr.equalsIgnoreCase("1")) {
                MIHTTPRequestManager.resumeFailedRequests();
            } else if (srfr.equalsIgnoreCase("0")) {
                // default
            } else if (srfr.equalsIgnoreCase("-1")) {
                MIStorage.sharedManager().flushCachedObjects();
            } else if (srfr.equalsIgnoreCase("-2")) {
                MIStorage.sharedManager().flushCachedObjectsAndData();
            }

            // Flags are only ever set to true here, and they live in settings, which
            // MIStorage.save does not write to the file.
            if (!disable.equalsIgnoreCase("0")) {
                if (disable.equalsIgnoreCase("-1")) {
                    MIStorage.sharedManager().settings.put("afDisable", true);
                } else if (disable.equalsIgnoreCase("-2")) {
                    MIStorage.sharedManager().settings.put("ptDisable", true);
                } else if (disable.equalsIgnoreCase("-3")) {
                    MIStorage.sharedManager().settings.put("allDisable", true);
                }
            }
        }



        try {
            // A null body becomes "", which JSONObject rejects, so an empty success response
            // reaches onFailure; a top-level JSON array does too.
            String jsonString = (responseBody == null) ? "" : new String(responseBody, getCharset());
            JSONObject jsonobject = new JSONObject(jsonString);
            Map<String, Object> result = MIJsonHelper.toMap(jsonobject);

            HashMap res = new HashMap(result);

            onSuccess(res);
        } catch (JSONException e) {
            MIUtils.log("HUSpine", e.getMessage());
            onFailure(statusCode, headers, responseBody, e);
        } catch (UnsupportedEncodingException e) {
            MIUtils.log("HUSpine", e.getMessage());
            onFailure(statusCode, headers, responseBody, e);
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onProgress(int current, int total) {

    }

    @Override
    public void onFinish() {

    }

    /**
     * Asynchronous mode makes callbacks go through the looper's handler rather than run on the
     * request thread.
     */
    @Override
    public boolean getUseSynchronousMode() {
        return false;
    }

    /**
     * onFailure
     * Do something when fail
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // reset server failure cache flag to false
        // @NOTE: if cached object does not exsit, it will not add anything to it.
        if (null != cacheKey) {
            // cache() both stores the entry and saves storage, so the reset ongoing flag also
            // reaches the file.
            HashMap data = (HashMap) MIStorage.sharedManager().cachedObject(cacheKey);
            if (data != null) {
                data.put("ongoing", false);
                MIStorage.sharedManager().cache(cacheKey, data);
            }
        }

        String srfr = "0";
        String disable = "0";
        if ((headers != null) && (headers.length > 0)) {

            for (Header header : headers) {
                if (header.getName().equalsIgnoreCase("SRFR")) {
                    srfr = header.getValue();
                }
                if (header.getName().equalsIgnoreCase("Disable")) {
                    disable = header.getValue();
                }
            }

            // On failure only the flush codes act; "1" and "2" do not trigger a resend here.
            if (srfr.equalsIgnoreCase("-1")) {
                MIStorage.sharedManager().flushCachedObjects();
            } else if (srfr.equalsIgnoreCase("-2")) {
                MIStorage.sharedManager().flushCachedObjectsAndData();
            }

            if (!disable.equalsIgnoreCase("0")) {
                if (disable.equalsIgnoreCase("-1")) {
                    MIStorage.sharedManager().settings.put("afDisable", true);
                } else if (disable.equalsIgnoreCase("-2")) {
                    MIStorage.sharedManager().settings.put("ptDisable", true);
                } else if (disable.equalsIgnoreCase("-3")) {
                    MIStorage.sharedManager().settings.put("allDisable", true);
                }
            }
        }

        if (resultHandler != null) {
            // res is the raw body bytes, possibly null, not a parsed map.
            resultHandler.onFailure(responseBody, error);
        }
    }
}
