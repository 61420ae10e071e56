/*
 * Stand-in for the analytics collector that the SDK sends to, which can't be reached here.
 * It serves HTTPS on this machine's loopback, port 8080 (the port of domainTertiary, picked by
 * MIStorage settings "env" = 2), prints each request as one line, and answers as the SDK reads it.
 * Run: java stubs/collector/Collector.java [--fail N] [--srfr V] [--disable V]
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Collector {
  public static final String PASSWORD = "stubpass";
  public static final int PORT = 8080;

  /** One request as received. */
  public static class Request {
    public String method, path, ak, aak, lk, body;

    @Override
    public String toString() {
      return method + " " + path + " Ak=" + ak + " Aak=" + aak + " Lk=" + lk + " " + body;
    }
  }

  // the first "fail" requests are answered 503
  public volatile int fail = 0;
  // sent as the SRFR header; "1" makes the SDK replay one cached request
  public volatile String srfr = "1";
  // sent as the Disable header when set
  public volatile String disable = null;
  public final List<Request> requests = new CopyOnWriteArrayList<>();
  private HttpsServer server;

  public void start() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/collector/collector.p12")) {
      keys.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    Request r = new Request();
    r.method = exchange.getRequestMethod();
    r.path = exchange.getRequestURI().toString();
    r.ak = exchange.getRequestHeaders().getFirst("Ak");
    r.aak = exchange.getRequestHeaders().getFirst("Aak");
    r.lk = exchange.getRequestHeaders().getFirst("Lk");
    r.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    requests.add(r);
    System.out.println(r);

    int status = requests.size() <= fail ? 503 : 200;
    byte[] reply = ("{\"received\":" + requests.size() + "}").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.getResponseHeaders().add("SRFR", srfr);
    if (disable != null) {
      exchange.getResponseHeaders().add("Disable", disable);
    }
    exchange.sendResponseHeaders(status, reply.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(reply);
    }
  }

  public static void main(String[] args) throws Exception {
    Collector collector = new Collector();
    for (int i = 0; i + 1 < args.length; i += 2) {
      switch (args[i]) {
        case "--fail": collector.fail = Integer.parseInt(args[i + 1]); break;
        case "--srfr": collector.srfr = args[i + 1]; break;
        case "--disable": collector.disable = args[i + 1]; break;
        default: throw new IllegalArgumentException("unknown option " + args[i]);
      }
    }
    collector.start();
    System.out.println("collector listening on port " + PORT);
  }
}
