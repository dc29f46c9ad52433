package com.dravavik.dataconnect.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the DataConnect update site, for tries and tests on this machine. It serves the
 * files of one folder over HTTP GET, by path: version.txt (line 1 major.minor.build, line 2 the
 * download's URL) and the download itself, each with its Content-Length, which the UI's
 * HttpUpdateChecker reads before the body. A missing file answers 404.
 *
 * Usage: UpdateSite port folder
 */
public final class UpdateSite {

   private UpdateSite() {
   }

   public static void main(String[] args) throws IOException {
      if (args.length != 2) {
         System.err.println("Usage: UpdateSite port folder");
         System.exit(1);
      }
      start(Integer.parseInt(args[0]), Paths.get(args[1]));
      System.out.println("Update site on http://localhost:" + args[0] + "/ serving " + args[1]);
   }

   /**
    * Starts serving the folder on localhost at the port.
    * 
    * @return the running server; stop it with stop(0)
    */
   public static HttpServer start(int port, Path folder) throws IOException {
      final Path root = folder.toAbsolutePath().normalize();
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
      server.createContext("/", new HttpHandler() {
         public void handle(HttpExchange exchange) throws IOException {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
               exchange.sendResponseHeaders(404, -1);
            }
            else {
               byte[] body = Files.readAllBytes(file);
               exchange.sendResponseHeaders(200, body.length);
               try (OutputStream out = exchange.getResponseBody()) {
                  out.write(body);
               }
            }
            exchange.close();
         }
      });
      server.start();
      return server;
   }
}
