package com.zalmerel.spine.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalmerel.spine.huanalytics.HUAnalytics;
import com.zalmerel.spine.huvendor.MIStorage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A small app that starts the SDK against the stand-in collector in stubs/collector.
 * Run: mvn -q test -Dtest=ExampleApp -DappKey=demo -Devents="launch screen=home;purchase item=sword"
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

  @Test
  public void run() throws Exception {
    // Android's runtime always has a default handler; the SDK's own hands crashes on to it.
    Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> System.out.println("app crashed: " + ex));

    MIStorage.sharedManager().settings.put("env", 2);
    HUAnalytics.init(RuntimeEnvironment.getApplication(), System.getProperty("appKey"), System.getProperty("analyticsKey"));

    for (String event : System.getProperty("events", "").split(";")) {
      // An entry is a name followed by key=value words. A blank entry splits to [""] and is
      // skipped.
      String[] words = event.trim().split("\\s+");
      if (words[0].isEmpty()) {
        continue;
      }
      Map<String, String> params = new HashMap<>();
      for (int i = 1; i < words.length; i++) {
        // The limit of 2 keeps later "=" in the value, so "a=b=c" gives a -> "b=c". A word without
        // "=" gets an empty value.
        String[] pair = words[i].split("=", 2);
        params.put(pair[0], pair.length > 1 ? pair[1] : "");
      }
      System.out.println("customEvent " + words[0] + " " + params + " returned " + HUAnalytics.customEvent(words[0], params));
    }

    // The optional crash property throws on another thread, so the SDK reports it and hands it to
    // the handler set above.
    String crash = System.getProperty("crash");
    if (crash != null) {
      Thread thread = new Thread(() -> {
        throw new RuntimeException(crash);
      });
      thread.start();
      thread.join();
    }

    // replies arrive on the main looper
    Map cached = (Map) MIStorage.sharedManager().storage.get("objects");
    // This is the live cache map, so the loop ends as soon as replies empty it, or after 15
    // seconds.
    long end = System.currentTimeMillis() + 15000;
    while (!cached.isEmpty() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
    System.out.println("requests still cached: " + cached);
  }
}
// end class
