/*
 * Runs HUAnalytics end to end under Robolectric against the local Collector HTTPS server, which
 * startCollector resets along with the shared MIStorage before each test. Tests call init and
 * customEvent, then await replies by idling the main looper. They check what the collector
 * received, the "objects" request cache in memory, and what a freshly read MIStorage finds on
 * file, while the collector's fail, srfr and disable fields choose its replies.
 */
package com.zalmerel.spine.huanalytics;

import static com.zalmerel.spine.huvendor.MIVendorTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalmerel.spine.huvendor.MIStorage;
import com.zalmerel.spine.huvendor.MIVendorTest;

import collector.Collector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HUAnalyticsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private Collector collector;

  @Before
  public void setUp() throws Exception {
    collector = MIVendorTest.startCollector();
  }

  @After
  public void tearDown() {
    collector.stop();
  }

  private Map objects() {
    return (Map) MIStorage.sharedManager().storage.get("objects");
  }

  /** The requests cached on file, as a new start of the SDK reads them. */
  private Map objectsOnFile() {
    // A new instance, not the shared one, so read loads only what the file holds and leaves the
    // shared memory untouched.
    MIStorage fresh = new MIStorage();
    fresh.setContext(app);
    fresh.read();
    return (Map) fresh.storage.get("objects");
  }

  private Collector.Request received(String path) throws Exception {
    // Requests are sent asynchronously, so wait for the first match; startsWith is used because
    // the recorded path carries the environment query.
    await(() -> collector.requests.stream().anyMatch(r -> r.path.startsWith(path)));
    return collector.requests.stream().filter(r -> r.path.startsWith(path)).findFirst().get();
  }

  /** Starts the SDK and sends an event while the collector answers the first "fail" requests 503. */
  private void failDeviceAndEvent(int fail) throws Exception {
    collector.fail = fail;
    HUAnalytics.init(app, "ak1", null);
    HUAnalytics.customEvent("launch", new HashMap());
    // init's device registration plus the event make two requests; with fail of 2 or more both get
    // 503, and the wait ends once both are cached with ongoing false, so neither is still in
    // flight.
    await(() -> collector.requests.size() == 2 && objects().size() == 2
        && objects().values().stream().allMatch(o -> Boolean.FALSE.equals(((Map) o).get("ongoing"))));
  }

  @Test
  public void initRegistersDeviceWithKeys() throws Exception {
    HUAnalytics.init(app, "ak1", "aak1");
    Collector.Request device = received("/devices.json");
    assertEquals("POST", device.method);
    // The app key travels as the Ak header; the analytics key reaches events as the Aak header.
    assertEquals("ak1", device.ak);
    assertTrue(device.path.contains("os=android"));
    assertEquals(app.getPackageName(), new JSONObject(device.body).get("pn"));

    HUAnalytics.customEvent("launch", new HashMap());
    assertEquals("aak1", received("/events.json").aak);
  }

  @Test
  public void initWithoutAppKeyLogsIt() throws Exception {
    HUAnalytics.init(app, null, null);
    assertTrue(ShadowLog.getLogsForTag("HUSpine").stream().anyMatch(l -> "appKey can NOT be null".equals(l.msg)));
    await(() -> objects().isEmpty());
  }

  @Test
  public void customEventPostsEnvironmentParamsAndName() throws Exception {
    HUAnalytics.init(app, "ak1", null);
    assertTrue(HUAnalytics.customEvent("launch", Collections.singletonMap("screen", "home")));
    JSONObject body = new JSONObject(received("/events.json").body);
    // The body merges the app environment, the event's params and its name under "a".
    assertEquals("launch", body.get("a"));
    assertEquals("home", body.get("screen"));
    assertEquals("android", body.get("os"));
    await(() -> objects().isEmpty());
  }

  @Test
  public void crashIsReportedAndHandedOn() throws Exception {
    Throwable[] handedOn = new Throwable[1];
    // Installed before init so the SDK's handler finds it and passes the same throwable on.
    Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
    HUAnalytics.init(app, "ak1", null);
    RuntimeException crash = new RuntimeException("boom");
    Thread thread = new Thread(() -> {
      throw crash;
    });
    thread.start();
    thread.join();

    assertSame(crash, handedOn[0]);
    JSONObject body = new JSONObject(received("/events.json").body);
    assertEquals("error", body.get("a"));
    assertEquals("boom", body.get("name"));
    assertTrue(body.getString("stack").contains("RuntimeException: boom"));
    for (String key : new String[] {"t", "ut", "uti"}) {
      assertNotNull(body.get(key));
    }
  }

  @Test
  public void failedRequestStaysCachedOnFile() throws Exception {
    failDeviceAndEvent(100);
    // A failed request is written to the file under the same key as in memory, so a new start can
    // replay it.
    assertEquals(objects().keySet(), objectsOnFile().keySet());
  }

  /** How many of this process's open files are the given one (Linux lists them in /proc/self/fd). */
  private long openHandles(File file) throws IOException {
    Path path = file.getCanonicalFile().toPath();
    try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
      return fds.filter(fd -> {
        try {
          return Files.readSymbolicLink(fd).equals(path);
        } catch (IOException e) {
          // A descriptor can close between listing and reading its link; it then counts as not
          // this file.
          return false;
        }
      }).count();
    }
  }

  @Test
  public void failedSaveOrReadClosesTheFile() throws Exception {
    File file = new File(app.getFilesDir(), "debug.com.zalmerel.hu.spine/debug.mistorage.ser");
    // a value that can't be serialized
    MIStorage.sharedManager().cache("k", new Object());
    assertEquals(0, openHandles(file));

    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write("not a stored map".getBytes("UTF-8"));
    }
    // Reading the garbage fails, and again the file must end up closed.
    objectsOnFile();
    assertEquals(0, openHandles(file));
  }

  @Test
  public void successReplaysCachedRequestsWithTheirKey() throws Exception {
    failDeviceAndEvent(2);
    Set failed = new HashSet(objects().keySet());

    HUAnalytics.customEvent("retry", new HashMap());
    // Trace: requests 1 and 2 (device, launch) get 503 and are cached; request 3, "retry", gets
    // 200 with SRFR "1", which replays the two cached ones as requests 4 and 5 and empties the
    // cache.
    await(() -> objects().isEmpty() && collector.requests.size() == 5);
    // Skipping the first three leaves the replays, whose Lk headers must be the cache keys.
    Set replayed = collector.requests.stream().skip(3).map(r -> r.lk).collect(Collectors.toSet());
    assertEquals(failed, replayed);
  }

  @Test
  public void srfrFlushesCacheInMemoryOrOnFile() throws Exception {
    collector.fail = 100;
    collector.srfr = "-1";
    HUAnalytics.init(app, "ak1", null);
    await(() -> collector.requests.size() == 1 && objects().isEmpty());
    // SRFR "-1" emptied the cache in memory only; the failed device request is still on file.
    assertEquals(1, objectsOnFile().size());

    collector.srfr = "-2";
    HUAnalytics.customEvent("launch", new HashMap());
    await(() -> collector.requests.size() == 2 && objects().isEmpty());
    assertTrue(objectsOnFile().isEmpty());
  }

  @Test
  public void disableAllStopsEvents() throws Exception {
    collector.disable = "-3";
    HUAnalytics.init(app, "ak1", null);
    await(() -> MIStorage.sharedManager().settings.containsKey("allDisable"));
    assertFalse(HUAnalytics.customEvent("launch", new HashMap()));
    // Gives a wrongly sent event time to arrive; only init's device request may be seen.
    Thread.sleep(500);
    assertEquals(1, collector.requests.size());
  }
}
// end class
