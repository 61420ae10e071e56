/*
 * Sends analytics records to the collector host as HTTP POSTs through the shared
 * MIHTTPRequestManager client. create merges the app environment with the caller's map and posts
 * it to /events.json, while device posts the caller's map alone to /devices.json. With safeSend,
 * each request is first cached in MIStorage under a random key that its MIHttpResponseHandler
 * carries. The handler can then drop the entry on success or mark it resumable on failure. Both
 * methods add an "Aak" header when an analytics key is stored.
 */
package com.zalmerel.spine.huanalytics;

import android.util.Log;

import com.zalmerel.spine.huvendor.MIHTTPRequestManager;
import com.zalmerel.spine.huvendor.MIHttpResponseHandler;
import com.zalmerel.spine.huvendor.MIModelController;
import com.zalmerel.spine.huvendor.MIResultHandler;
import com.zalmerel.spine.huvendor.MIStorage;
import com.zalmerel.spine.huvendor.MIUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;

/**
 * MILogsController
 */
class MILogsController extends MIModelController {
  /**
   * Replaces the primary host and the env-selected hosts that domain() picks from; scheme and
   * domainBackup keep the base values.
   */
  public MILogsController() {
    super();
    domain = "log.collector.example";
    domainSecondary = "staging.log.collector.example";
    domainTertiary = "wifi.vendorhost.example:8080";
  }

  /**
   * Returns false when the params can't be turned into an entity, or when "a_ak" is stored with a
   * null value. Otherwise it returns true once the post is queued, whatever the server later
   * answers.
   */
  public boolean create(Map ps, MIResultHandler resultHandler, boolean safeSend) {
    boolean ok = false;

    HashMap params = MIUtils.fetchAppEnvironment();
    // putAll runs last, so a caller key that matches an environment key overrides it.
    params.putAll(ps);

    StringEntity data;
    data = MIUtils.MapToEntity(params);

    if (data != null) {
      ok = true;
      String full_url;

      full_url = fullURL("/events.json", false);

      MIHttpResponseHandler rh;
      if (safeSend) {
        String key = MIUtils.randomId();
        // create a result handler using the token
        rh = new MIHttpResponseHandler(resultHandler, key);
        // cache the request dispatch using the token
        HashMap cache = new HashMap();
        cache.put("ongoing", true);
        cache.put("url", full_url);
        cache.put("method", "post");
        // Only the caller's ps is cached, not the merged map, so a resent copy rebuilds its body
        // without the environment fields.
        cache.put("params", ps);
        MIStorage.sharedManager().cache(key, cache);
      } else {
        rh = new MIHttpResponseHandler(resultHandler, null);
      }

      String analyticsKey = null;

      if (MIStorage.sharedManager().storage.containsKey("a_ak")) {
        analyticsKey = (String) MIStorage.sharedManager().storage.get("a_ak");

        if (analyticsKey == null) {
          Log.e("HUAnalytics", "appKey can NOT be null");
          return false;
        }

        MIHTTPRequestManager.sharedManager().addHeader("Aak", analyticsKey);
      }

      // send request via regular post method
      MIHTTPRequestManager.sharedManager().post(null, full_url, data, null, rh);
    }

    return ok;
  }

  public boolean device(Map params, MIResultHandler resultHandler, boolean safeSend) {
    boolean ok = false;

    StringEntity data = MIUtils.MapToEntity(params);

    if (data != null) {
      ok = true;
      String full_url;

      // default url
      full_url = fullURL("/devices.json", false);

      MIHttpResponseHandler rh;
      if (safeSend) {
        String token = MIUtils.randomId();
        // create a result handler using the token
        rh = new MIHttpResponseHandler(resultHandler, token);
        // cache the request dispatch using the token
        HashMap cache = new HashMap();
        cache.put("ongoing", true);
        cache.put("url", full_url);
        cache.put("method", "post");
        cache.put("params", params);

        MIStorage.sharedManager().cache(token, cache);
      } else {
        rh = new MIHttpResponseHandler(resultHandler, null);
      }

      String analyticsKey = null;

      if (MIStorage.sharedManager().storage.containsKey("a_ak")) {
        analyticsKey = (String) MIStorage.sharedManager().storage.get("a_ak");

        if (analyticsKey == null) {
          Log.e("HUAnalytics", "appKey can NOT be null");
          return false;
        }

        MIHTTPRequestManager.sharedManager().addHeader("Aak", analyticsKey);
      }

      // send request via regular post method
      MIHTTPRequestManager.sharedManager().post(null, full_url, data, "application/json; charset=UTF-8", rh);
    }

    return ok;
  }
}
// end class
