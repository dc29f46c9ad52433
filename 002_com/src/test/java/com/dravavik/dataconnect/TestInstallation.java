package com.dravavik.dataconnect;

import com.dravavik.dataconnect.configuration.ConfigurationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Test support: one temporary copy of the installation directory the build assembles, shared by
 * every test of the JVM, with the engine started on it as Engine.main does.
 */
public final class TestInstallation {
   private static Path dir;

   private TestInstallation() {
   }

   /**
    * Copies the assembled installation once, points the ConfigurationManager at the copy and
    * starts the engine on it.
    * 
    * @return the installation directory in use
    */
   public static synchronized Path start() throws IOException {
      if (dir == null) {
         Path copy = copy();
         ConfigurationManager.setInstallationDir(copy.toString());
         Engine.initialize();
         dir = copy;
      }
      return dir;
   }

   /**
    * Makes a new temporary copy of the assembled installation, deleted when the JVM ends.
    */
   public static Path copy() throws IOException {
      Path layout = Paths.get(System.getProperty("dataconnect.install.dir"));
      Path copy = Files.createTempDirectory("dataconnect");
      try (Stream<Path> files = Files.walk(layout)) {
         for (Path source : (Iterable<Path>) files::iterator) {
            Path target = copy.resolve(layout.relativize(source).toString());
            if (Files.isDirectory(source)) {
               Files.createDirectories(target);
            }
            else {
               Files.copy(source, target);
            }
         }
      }
      Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(copy)));
      return copy;
   }

   /**
    * Sends one line to the engine's socket interface (the port of the engine's bundle) and
    * returns the line it answers, or null when the engine ends without answering.
    */
   public static String request(String line) throws IOException {
      String port = ResourceBundle.getBundle("DataConnect-Engine").getString("dataconnect.socketinterface.port");
      try (Socket socket = new Socket("localhost", Integer.parseInt(port))) {
         new PrintWriter(socket.getOutputStream(), true).println(line);
         return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
      }
   }

   /**
    * Collects the messages logged from now on to the specified logger and its children.
    */
   public static List<String> captureLog(Logger logger) {
      List<String> messages = Collections.synchronizedList(new ArrayList<String>());
      logger.addAppender(new AppenderSkeleton() {
         @Override
         protected void append(LoggingEvent event) {
            messages.add(event.getLevel() + " " + event.getRenderedMessage());
         }

         public void close() {
         }

         public boolean requiresLayout() {
            return false;
         }
      });
      return messages;
   }

   private static void delete(Path root) {
      try (Stream<Path> files = Files.walk(root)) {
         files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
      catch (IOException ignored) {
      }
   }
}
