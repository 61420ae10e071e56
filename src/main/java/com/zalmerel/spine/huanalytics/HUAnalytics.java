package com.zalmerel.spine.huanalytics;

import android.content.Context;

import com.zalmerel.spine.huvendor.MIStorage;
import com.zalmerel.spine.huvendor.MIUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * HUAnalytics
 * The SDK's start: an app calls init once, then customEvent for each event.
 */
public class HUAnalytics {
  /**
   * Null until init runs, so customEvent before init throws NullPointerException unless sending is
   * already disabled.
   */
  private static MILogsController logsController = null;

  public static void init(Context context, String appKey, String analyticsKey) {
    MIStorage storage = MIStorage.sharedManager();
    storage.setContext(context);
    // load the requests cached by the last run before anything new is cached
    storage.read();

    if (appKey != null) {
      storage.storage.put("appKey", appKey);
    }
    if (analyticsKey != null) {
      storage.storage.put("a_ak", analyticsKey);
    }
    storage.save();

    logsController = new MILogsController();

    // report crashes, then hand them on to the handler installed before
    Thread.setDefaultUncaughtExceptionHandler(new MIUncaughtExceptionHandler());

    // register the device
    logsController.device(MIUtils.fetchAppEnvironment(), null, true);
  }

  /**
   * Sends the event "eid" with params; returns false when nothing is sent.
   */
  public static boolean customEvent(String eid, Map params) {
    // the collector's "Disable: -3" reply switches all sending off
    if (MIStorage.sharedManager().settings.containsKey("allDisable")) {
      return false;
    }

    // Copying keeps the caller's map unchanged. Null params throw NullPointerException, and a
    // params key "a" is overwritten by the event name.
    HashMap evt = new HashMap(params);
    evt.put("a", eid);

    return logsController.create(evt, null, true);
  }
}
// end class
