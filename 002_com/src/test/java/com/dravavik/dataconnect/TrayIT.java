/*
 * Runs the tray engine in a child JVM executing TrayDriver on a new installation copy. The test
 * reads the child's output up to the "about" line that TrayDriver prints once About's dialog has
 * opened. It then checks that the process ends with status 0 within 30 seconds, either after the
 * menu's Exit or after the socket's kill. TrayDriver itself exits with status 2 after a minute
 * when neither ends it.
 */
package com.dravavik.dataconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The tray engine runs in a JVM of its own (TrayDriver), on a display with a system tray host.
 */
class TrayIT {

   @Test
   void trayMenuShowsAboutAndExitEndsTheEngine() throws Exception {
      Process engine = startTrayEngine("exit");
      List<String> lines = readUntilAbout(engine);

      assertEquals("menu Exit", lines.get(0));
      // Index 1 holds the menu item between Exit and About and is not checked.
      assertEquals("menu About", lines.get(2));
      String about = lines.get(lines.size() - 1);
      assertTrue(about.startsWith("about About DataConnect Engine "), about);
      // The About message is an HTML table whose version cell must read 1.0.0.
      assertTrue(about.contains("Version:</td><td>1.0.0"), about);
      assertTrue(engine.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, engine.exitValue());
   }

   @Test
   void socketKillEndsTheTrayEngine() throws Exception {
      Process engine = startTrayEngine("wait");
      readUntilAbout(engine);

      // Unlike the headless engine in EngineIT, the tray engine's process must end on kill.
      TestInstallation.request("kill");

      assertTrue(engine.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, engine.exitValue());
   }

   private static Process startTrayEngine(String end) throws Exception {
      Path inst = TestInstallation.copy();
      Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
      // The child uses the same java executable and class path. Standard error is merged into
      // standard output so that one reader drains both.
      return new ProcessBuilder(java.toString(), "-cp", System.getProperty("java.class.path"),
            TrayDriver.class.getName(), inst.toString(), end).redirectErrorStream(true).start();
   }

   private static List<String> readUntilAbout(Process engine) throws Exception {
      BufferedReader in = new BufferedReader(new InputStreamReader(engine.getInputStream()));
      List<String> lines = new ArrayList<String>();
      String line;
      while ((line = in.readLine()) != null) {
         if (line.startsWith("menu ") || line.startsWith("about ")) {
            lines.add(line);
         }
         if (line.startsWith("about ")) {
            break;
         }
      }
      // After About is read, a background thread keeps draining the output, so the child never
      // blocks on a full pipe before it exits.
      new Thread(() -> in.lines().forEach(l -> {
      })).start();
      // If the output ends before any "about" line, the assertion fails and shows the lines
      // collected so far.
      assertTrue(!lines.isEmpty() && lines.get(lines.size() - 1).startsWith("about "), lines.toString());
      return lines;
   }
}
