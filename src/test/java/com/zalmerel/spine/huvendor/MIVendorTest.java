/*
 * Tests the vendor layer under Robolectric: how MIModelController picks domains and builds URLs,
 * how MIHttpResponseHandler turns replies and Disable headers into results and settings, and how
 * the shared HTTP client retries. It also holds startCollector and await, which HUAnalyticsTest
 * reuses, and a recorder that puts each result into one list in arrival order.
 */
package com.zalmerel.spine.huvendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import collector.Collector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.apache.http.Header;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MIVendorTest {
  private Collector collector;
  private final List<Object> results = new ArrayList<>();
  /**
   * Successes add their map and failures their throwable, so a test reads each outcome by index
   * and type.
   */
  private final MIResultHandler recorder = new MIResultHandler() {
    @Override
    public void onSuccess(HashMap res, Throwable error) {
      results.add(res);
    }

    @Override
    public void onFailure(Object res, Throwable error) {
      results.add(error);
    }
  };

  /** Empties the SDK's storage and settings, picks the stand-in's environment, and starts it. */
  public static Collector startCollector() throws Exception {
    MIStorage storage = MIStorage.sharedManager();
    storage.storage.clear();
    // The "objects" request cache is put back empty right away, as the tests read it through a
    // cast and expect it present.
    storage.storage.put("objects", new ConcurrentHashMap());
    // a new app's storage file starts from what is in memory
    storage.setContext(RuntimeEnvironment.getApplication());
    storage.settings.clear();
    // env 2 makes fullURL point at the local collector's domain.
    storage.settings.put("env", 2);
    Collector collector = new Collector();
    collector.start();
    return collector;
  }

  /** Idles the main looper, where replies arrive, until the condition holds. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // Re-checked after the 20-second limit so a timeout fails the test instead of returning
    // quietly.
    assertTrue(condition.getAsBoolean());
  }

  @Before
  public void setUp() throws Exception {
    collector = startCollector();
  }

  @After
  public void tearDown() {
    collector.stop();
  }

  @Test
  public void fullUrlPicksDomainByEnvironmentAndAddsItAsQuery() {
    MIModelController model = new MIModelController();
    model.domainBackup = "backup.collector.example";
    // With env 2 from startCollector the local domain is used; fullURL also appends the app
    // environment as query.
    assertTrue(model.fullURL("/x.json", false).startsWith("https://local.collector.example/x.json?"));
    assertTrue(model.fullURL("/x.json", false).contains("os=android"));
    MIStorage.sharedManager().settings.put("env", 1);
    assertEquals("stagingspine.collector.example", model.domain(true));
    MIStorage.sharedManager().settings.remove("env");
    assertEquals("spine.collector.example", model.domain(false));
    // Without env, domain(false) gives the main host and domain(true) the backup.
    assertEquals("backup.collector.example", model.domain(true));
  }

  @Test
  public void repliesReachResultHandler() throws Exception {
    MIHttpResponseHandler handler = new MIHttpResponseHandler(recorder, null);
    // Nested object, array and JSON null: numbers stay Integer and the null key stays present
    // after conversion.
    handler.onSuccess(200, null, "{\"o\":{\"k\":1},\"l\":[2,{\"m\":null}]}".getBytes("UTF-8"));
    Map res = (Map) results.get(0);
    assertEquals(1, ((Map) res.get("o")).get("k"));
    List list = (List) res.get("l");
    assertEquals(2, list.get(0));
    assertTrue(((Map) list.get(1)).containsKey("m"));

    handler.onSuccess(200, null, "[1]".getBytes("UTF-8"));
    // a reply without a body, as a 204 gives
    handler.onSuccess(200, null, null);
    assertTrue(results.get(1) instanceof Exception);
    // A top-level array and a missing body are both passed to onFailure as exceptions, at indexes
    // 1 and 2.
    assertTrue(results.get(2) instanceof Exception);

    // an error status from the collector
    collector.fail = 1;
    String url = new MIModelController().fullURL("/events.json", false);
    // fail is 1, so this first request to the collector gets 503 and its failure arrives on the
    // main looper as the fourth result.
    MIHTTPRequestManager.sharedManager().post(null, url, MIUtils.MapToEntity(new HashMap()), null, handler);
    await(() -> results.size() == 4);
    assertTrue(results.get(3) instanceof Throwable);
  }

  @Test
  public void disableHeadersSetSettings() throws Exception {
    MIHttpResponseHandler handler = new MIHttpResponseHandler(null, null);
    handler.onSuccess(200, new Header[] {new BasicHeader("Disable", "-1")}, "{}".getBytes("UTF-8"));
    handler.onFailure(503, new Header[] {new BasicHeader("Disable", "-2")}, null, null);
    // Disable "-1" on a success sets afDisable and "-2" on a failure sets ptDisable; neither sets
    // allDisable, which HUAnalytics ties to "-3".
    assertEquals(true, MIStorage.sharedManager().settings.get("afDisable"));
    assertEquals(true, MIStorage.sharedManager().settings.get("ptDisable"));
    assertFalse(MIStorage.sharedManager().settings.containsKey("allDisable"));
  }

  @Test
  public void clientRetriesIOExceptionTwiceOneSecondApart() {
    // and waits a minute for a connection and a reply
    assertEquals(60 * 1000, MIHTTPRequestManager.sharedManager().getTimeout());
    DefaultHttpClient client = (DefaultHttpClient) MIHTTPRequestManager.sharedManager().getHttpClient();
    HttpRequestRetryHandler retry = client.getHttpRequestRetryHandler();
    IOException failure = new IOException("refused");
    long start = System.currentTimeMillis();
    assertTrue(retry.retryRequest(failure, 1, null));
    assertTrue(retry.retryRequest(failure, 2, null));
    // Counts 1 and 2 each sleep one second before returning true, so at least 2000 ms pass; count
    // 3 is past the limit of two and returns false at once.
    assertTrue(System.currentTimeMillis() - start >= 2000);
    assertFalse(retry.retryRequest(failure, 3, null));
  }
}
// end class
