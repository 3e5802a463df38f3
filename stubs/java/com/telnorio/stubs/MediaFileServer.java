/*
 * Stands in for the media host that downloads come from: a small HTTP file server on the loopback
 * address at a free port, serving the files of one folder by name. A GET with "Range: bytes=a-"
 * or "bytes=a-b" answers 206 with Content-Range, any other GET 200, a missing file 404, a range
 * past the end 416; every answer with a body gives its Content-Length. throttleMs waits after
 * each 8 KB sent, so a transfer can be caught mid-way; requests counts the requests served.
 */
package com.telnorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class MediaFileServer implements AutoCloseable {
  public volatile long throttleMs;
  public final AtomicInteger requests = new AtomicInteger();
  private final File root;
  private final HttpServer server;
  // One thread per exchange, so parallel ranged connections are served side by side.
  private final ExecutorService pool = Executors.newCachedThreadPool();

  private MediaFileServer(File root) throws IOException {
    this.root = root;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setExecutor(pool);
    server.createContext("/", this::serve);
    server.start();
  }

  public static MediaFileServer start(File root) throws IOException {
    return new MediaFileServer(root);
  }

  public String url(String name) {
    InetSocketAddress a = server.getAddress();
    return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/" + name;
  }

  @Override
  public void close() {
    server.stop(0);
    pool.shutdownNow();
  }

  private void serve(HttpExchange x) throws IOException {
    requests.incrementAndGet();
    File f = new File(root, x.getRequestURI().getPath().substring(1));
    try (x) {
      if (!f.isFile()) {
        x.sendResponseHeaders(404, -1);
        return;
      }
      long len = f.length(), from = 0, to = len - 1;
      int code = 200;
      String range = x.getRequestHeaders().getFirst("Range");
      x.getResponseHeaders().set("Accept-Ranges", "bytes");
      if (range != null && range.startsWith("bytes=")) {
        String[] p = range.substring(6).split("-", 2);
        from = Long.parseLong(p[0]);
        if (!p[1].isEmpty()) to = Math.min(Long.parseLong(p[1]), len - 1);
        if (from > to) {
          x.getResponseHeaders().set("Content-Range", "bytes */" + len);
          x.sendResponseHeaders(416, -1);
          return;
        }
        code = 206;
        x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
      }
      // A length of 0 would mean chunked to HttpServer; -1 sends an empty body.
      x.sendResponseHeaders(code, to < from ? -1 : to - from + 1);
      try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
        OutputStream out = x.getResponseBody();
        in.seek(from);
        byte[] buf = new byte[8192];
        for (long left = to - from + 1; left > 0; ) {
          int n = in.read(buf, 0, (int) Math.min(buf.length, left));
          out.write(buf, 0, n);
          out.flush();
          left -= n;
          if (throttleMs > 0) Thread.sleep(throttleMs);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
