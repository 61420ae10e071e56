/*
 * Wraps the loopj AsyncHttpClient with SDK defaults and a lazily built shared instance: a
 * 60-second timeout, MIRetryHandler retries, JSON headers, and cookies persisted through
 * MIStorage's context. sharedManager re-reads "appKey" from MIStorage on each call and sets it as
 * the "Ak" header. resumeFailedRequests walks MIStorage's "objects" cache and resends the first
 * entry marked not ongoing, using a fresh client with its cache key in "Lk". It leaves the success
 * and failure bookkeeping to MIHttpResponseHandler.
 */
package com.zalmerel.spine.huvendor;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class MIHTTPRequestManager extends AsyncHttpClient {
    private static MIHTTPRequestManager miHTTPRequestManager = null;


    /**
     * MIStorage.context must be set before the first construction, because the cookie store is
     * built from it.
     */
    public MIHTTPRequestManager() {
        super();
        // set a longer connection timeout, in milliseconds
        setTimeout(60 * 1000);

        // reset the retry counts and waiting interval
        setMaxRetriesAndTimeout(2, 1);

        // Client-wide headers go on every request this instance sends; a later addHeader call with
        // the same name replaces the value.
        addHeader("Dt", "json");
        addHeader("Content-Type", "application/json; charset=UTF-8");
        addHeader("Accept", "application/json");

        Context c = MIStorage.sharedManager().context;
        PersistentCookieStore cs = new PersistentCookieStore(c);

        // setting the cookie data-source
        setCookieStore(cs);
    }

    /**
     * Re-sends the first cached request that is not in progress,
     * passing its cache key in the "Lk" header.
     */
    public static synchronized void resumeFailedRequests() {
        // The "objects" map is created by MIStorage.initStorage and holds request maps cached by
        // the controllers under random keys.
        ConcurrentHashMap<String, HashMap> objHash = (ConcurrentHashMap<String, HashMap>) MIStorage.sharedManager().storage.get("objects");

        if (objHash.size() >= 1) {
            // ConcurrentHashMap iteration order is unspecified, so which eligible entry gets
            // resent is not fixed.
            for (Map.Entry<String, HashMap> entry : objHash.entrySet()) {
                String key = entry.getKey();
                HashMap data = entry.getValue();
                if (data != null) {
                    if (data.containsKey("url")) {
                        Boolean ongoing = (Boolean) data.get("ongoing");
                        // Entries still set to true are in flight or freshly cached; only
                        // MIHttpResponseHandler.onFailure sets this back to false.
                        if (!ongoing) {
                            String url = (String)data.get("url");
                            String method = (String) data.get("method");
                            HashMap params = (HashMap) data.get("params");
                            StringEntity entity = MIUtils.MapToEntity(params);

                            // The handler keeps the cache key, so a success removes the entry and
                            // a failure flips it back to not ongoing; results here are only
                            // logged.
                            MIHttpResponseHandler rh = new MIHttpResponseHandler(new MIResultHandler() {
                                @Override
                                public void onSuccess(HashMap res, Throwable error) {
                                    // res has been transferred to hashmap;
                                    MIUtils.log("resumeFailedRequests onSuccess", res.toString());
                                }

                                @Override
                                public void onFailure(Object res, Throwable error) {
                                    String errtxt = "";
                                    if (res == null) {
                                        errtxt = errtxt + error.getLocalizedMessage();
                                    } else {
                                        errtxt = res.toString();
                                    }

                                    MIUtils.log("resumeFailedRequests onFailure" , errtxt);
                                }

                            }, key);

                            // A fresh client per resend keeps the "Lk" header off the shared
                            // instance, while the constructor's defaults and cookie store still
                            // apply.
                            MIHTTPRequestManager req = new MIHTTPRequestManager();

                            String appKey = null;
                            if (MIStorage.sharedManager().storage.containsKey("appKey")) {
                                appKey = (String)MIStorage.sharedManager().storage.get("appKey");
                            }
                            if (appKey != null) {
                                req.addHeader("Ak", appKey);
                            } else {
                                Log.e("HUSpine", "appKey can NOT be null");
                            }
                            // After this header, the entry is marked ongoing before sending, which
                            // stops a second resume call from picking it. The change lives in the
                            // in-memory map and reaches the file on the next MIStorage.save.
                            req.addHeader("Lk", key);

                            // mark the cached request as ongoing
                            data.put("ongoing", true);

                            MIUtils.log("resumeFailedRequests", data.toString());

                            // post and put send the params as a JSON entity, while delete and any
                            // other method send them as query parameters.
                            if (method.equals("post")) {
                                req.post(null,
                                        url,
                                        entity,
                                        null,
                                        rh);
                            } else if (method.equals("put")) {
                                req.put(null,
                                        url,
                                        entity,
                                        null,
                                        rh);
                            } else if (method.equals("delete")) {
                                req.delete(null,
                                        url,
                                        null,
                                        new RequestParams(params),
                                        rh);
                            } else {
                                // any other method is sent as get
                                req.get(null,
                                        url,
                                        null,
                                        new RequestParams(params),
                                        rh);
                            }

                            // Returns after one dispatch, so each call resends at most one cached
                            // request.
                            return;
                        }
                    }
                }
            }
        }
    }


    @Override
    public void setMaxRetriesAndTimeout(int retries, int timeout) {
        // Installs MIRetryHandler on the underlying DefaultHttpClient in place of the library's
        // own retry setup; the constructor passes 2 and 1.
        DefaultHttpClient httpClient = (DefaultHttpClient) getHttpClient();
        httpClient.setHttpRequestRetryHandler(new MIRetryHandler(retries, timeout));
    }


    /********************************************************************
     * Singleton
     ********************************************************************/
    public static MIHTTPRequestManager sharedManager() {
        if (miHTTPRequestManager == null) {
            miHTTPRequestManager = new MIHTTPRequestManager();
        }

        // Read on every call, so an appKey stored after the first call still reaches the shared
        // client. When none is stored, the error is logged and any earlier "Ak" value stays.
        String appKey = null;
        if (MIStorage.sharedManager().storage.containsKey("appKey")) {
            appKey = (String)MIStorage.sharedManager().storage.get("appKey");
        }

        if (appKey != null) {
            miHTTPRequestManager.addHeader("Ak", appKey);
        } else {
            Log.e("HUSpine", "appKey can NOT be null");
        }

        return miHTTPRequestManager;
    }

    /********************************************************************
     * End Singleton
     ********************************************************************/
}
// end class
