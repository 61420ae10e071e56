/*
 * Turns an uncaught throwable into an "error" event carrying its message, cause, printed stack
 * trace and local time. It sends that event through HUAnalytics.customEvent, then hands the
 * throwable to the handler that was the process default when this object was built.
 */
package com.zalmerel.spine.huanalytics;

import com.zalmerel.spine.huvendor.MIUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * MIUncaughtExceptionHandler reports uncaught exceptions as "error" events
 * and then passes them on to the previous default handler.
 */
class MIUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

  private Thread.UncaughtExceptionHandler defaultUEH;

  // constructor
  public MIUncaughtExceptionHandler() {
    this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    MIUtils.log("MIUncaughtExceptionHandler", ex.getMessage());
    HashMap evt = new HashMap();
    evt.put("name", ex.getMessage());

    if (ex.getCause() != null) {
      evt.put("reason", ex.getCause().toString());
    }

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    ex.printStackTrace(pw);
    String stack = sw.toString();

    if (stack != null) {
      evt.put("stack", stack);
    }

    if (!evt.containsKey("t")) {
      // add timestamp information
      Calendar today = Calendar.getInstance();
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

      formatter.setTimeZone(TimeZone.getDefault());
      String strDate = formatter.format(today.getTime());

      evt.put("t", strDate);
      evt.put("ut", MIUtils.stringFromDate(today));
      // uti is the raw offset from UTC in whole hours, ignoring daylight time; convert truncates,
      // so a +5:30 zone (19,800,000 ms) gives "5".
      evt.put("uti", String.valueOf(TimeUnit.HOURS.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS)));
    }

    // let's post the event in
    String eid = "error";
    evt.put("a", eid);
    // The event is posted before delegation, since the default handler may end the process.
    HUAnalytics.customEvent(eid, evt);
    // end handling

    // hand over the exception handling
    defaultUEH.uncaughtException(thread, ex);
  }

}
// end class
