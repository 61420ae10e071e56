package com.zalmerel.spine.huvendor;

import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * MIUtils
 * Static helpers shared by the SDK's classes.
 */
public class MIUtils {

    /**
     * Writes to the debug log; msg may be null (an exception's getMessage).
     */
    public static void log(String tag, String msg) {
        // String.valueOf turns null into "null", because Android's Log rejects a null message.
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * Returns the map as JSON text in a UTF-8 entity, or null when the body can't be built.
     */
    public static StringEntity MapToEntity(Map map) {
        try {
            // Callers get null when the encoding fails and must check for it.
            return new StringEntity(new JSONObject(map).toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log("HUSpine", e.getMessage());
            return null;
        }
    }

    /**
     * The app environment, String values only: it is sent as query and body, and cached on file.
     */
    public static HashMap fetchAppEnvironment() {
        HashMap env = new HashMap();
        // Needs the context that init gives MIStorage beforehand.
        env.put("pn", MIStorage.context.getPackageName());
        env.put("os", "android");
        env.put("osv", Build.VERSION.RELEASE);
        env.put("dm", Build.MODEL);
        return env;
    }

    public static String randomId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The moment as "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    public static String stringFromDate(Calendar date) {
        // A new formatter on each call, because SimpleDateFormat must not be shared across
        // threads. HH is the 24-hour clock, and UTC keeps the result independent of the device's
        // zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date.getTime());
    }
}
// end class
