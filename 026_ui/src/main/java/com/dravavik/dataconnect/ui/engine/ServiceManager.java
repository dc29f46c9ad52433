/*
 * Sends single-line text commands to an engine listening on this machine and returns or logs its
 * one-line reply. Each public call opens its own socket, sends one command through sendCommand and
 * closes the socket in a finally block. getVersion turns any failure into a null result, while
 * runManufacturer and restartScheduler log the failure and rethrow it as a RuntimeException.
 */
package com.dravavik.dataconnect.ui.engine;

import com.dravavik.dataconnect.configuration.ConfigurationManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

public class ServiceManager {
  private static final Logger LOG = Logger.getLogger(ServiceManager.class);

  private static final String HOST_NAME                = "localhost";
  private static final int DEFAULT_PORT                = 55555;
  /**
   * Read timeout in milliseconds: a reply slower than half a second makes readLine throw, and the
   * callers treat that as a failed command.
   */
  private static final int SOCKET_TIMEOUT              = 500;

  private static final String GET_VERSION_COMMAND      = "getVersion";
  private static final String RUN_MFG_COMMAND          = "run";
  private static final String RESTART_SCHEDULER_COMMAND = "restartScheduler";

  public ServiceManager() {
    LOG.trace("ServiceManager()");
  }

  public String getVersion() {
    LOG.trace("getVersion()");
    String version = null;
    Socket socket = null;
    try {
      socket = createSocket();
      String result = sendCommand(socket, GET_VERSION_COMMAND);
      LOG.debug("getVersion() - " + result);
      version = result;
    }
    catch (Exception e) {
      LOG.error("Unable to get the version information from the DataConnect Engine", e);
    }
    finally {
      if (socket != null) {
        try {
          socket.close();
        }
        catch (Exception ex) {
          // ignore
        }
      }
    }
    // Null when connecting or reading failed, or when the engine closed the connection without
    // sending a line.
    return version;
  }

  public void runManufacturer(String manufacturerId) {
    LOG.trace("runManufacturer(String)");
    Socket socket = null;
    try {
      socket = createSocket();
      // The id follows the command after one space, so id 42 is sent as "run 42"; the reply is
      // only logged.
      String cmd = RUN_MFG_COMMAND + " " + manufacturerId;
      String result = sendCommand(socket, cmd);
      LOG.debug("runManufacturer() - " + result);
    }
    catch (Exception e) {
      String msg = "Unable to run the manufacturer '" + manufacturerId + "' in the DataConnect Engine";
      LOG.error(msg, e);
      throw new RuntimeException(msg, e);
    }
    finally {
      if (socket != null) {
        try {
          socket.close();
        }
        catch (Exception ex) {
          // ignore
        }
      }
    }
  }

  public void restartScheduler() {
    LOG.trace("restartScheduler()");
    Socket socket = null;
    try {
      socket = createSocket();
      String result = sendCommand(socket, RESTART_SCHEDULER_COMMAND);
      LOG.debug("restartScheduler() - " + result);
    }
    catch (Exception e) {
      String msg = "Unable to the scheduler in the DataConnect Engine";
      LOG.error(msg, e);
      throw new RuntimeException(msg, e);
    }
    finally {
      if (socket != null) {
        try {
          socket.close();
        }
        catch (Exception ex) {
          // ignore
        }
      }
    }
  }

  private Socket createSocket() throws IOException {
    // The port comes from configuration, with 55555 passed as the default to the lookup.
    Integer port = ConfigurationManager.getInstance().getInteger("dataconnect.socketinterface.port", DEFAULT_PORT);
    Socket socket = new Socket(HOST_NAME, port.intValue());
    socket.setSoTimeout(SOCKET_TIMEOUT);
    return socket;
  }

  private String sendCommand(Socket socket, String command) throws Exception {
    String result = null;
    BufferedWriter out = null;
    BufferedReader in = null;
    try {
      out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
      in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      out.write(command);
      out.write("\n");
      // The flush matters: without it the buffered command may never reach the engine, and
      // readLine would wait until the timeout.
      out.flush();
      result = in.readLine();
    }
    finally {
      if (out != null) {
        try {
          // Closing a socket's stream also closes the socket, so the later closes here and in the
          // caller act on a socket that is already closed.
          out.close();
        }
        catch (Exception ex) {
          // ignore
        }
      }

      if (in != null) {
        try {
          in.close();
        }
        catch (Exception ex) {
          // ignore
        }
      }
    }
    return result;
  }
}
