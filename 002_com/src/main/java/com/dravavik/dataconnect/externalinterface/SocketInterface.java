/*
 * Runs a line-based command listener on the local host. start binds a ServerSocket to the
 * configured port and then starts a daemon thread that handles one connection at a time: it reads
 * a single request line, works out a reply, writes it back as one line and closes the connection.
 * Requests are matched by prefix, ignoring case. Some are answered directly (version, command
 * list); others start work: running a manufacturer, restarting the scheduler on its own thread, or
 * exiting the process. The one shared instance holds the server socket, which start sets and stop
 * closes; closing it makes the waiting accept fail, which ends the listener thread.
 */
package com.dravavik.dataconnect.externalinterface;

import com.dravavik.dataconnect.Engine;
import com.dravavik.dataconnect.configuration.ConfigurationManager;
import com.dravavik.dataconnect.controller.ControllerManager;
import com.dravavik.dataconnect.scheduler.DataConnectScheduler;
import com.dravavik.dataconnect.utilities.RunTimePropertiesUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.log4j.Logger;

public class SocketInterface {
	private static final Logger		LOG						= Logger.getLogger(SocketInterface.class);
	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static final SocketInterface	instance				= new SocketInterface();

	private static final String		SOCKET_PORT_KEY			= "dataconnect.socketinterface.port";
	private static final int		DEFAULT_PORT			= 55555;
	private static final String		HOST_NAME				= "localhost";
	/**
	 * A timeout of zero makes accept wait indefinitely instead of failing after a delay.
	 */
	private static final int		DONT_TIMEOUT_SOCKET		= 0;
	private static final int		RECEIVE_BUFFER_SIZE		= 512;

	// Internal commands that can be executed via the SocketInterface
	public static final String		RUN_COMMAND				= "run";
	public static final String		GET_VERSION_COMMAND		= "getversion";
	public static final String		RESTART_SCHEDULER_COMMAND	= "restartscheduler";
	public static final String		GET_COMMANDS_COMMAND	= "getcommands";
	public static final String		KILL_COMMAND			= "kill";
	/**
	 * Reply text for the getcommands request, listing every recognised command and the argument
	 * that run takes.
	 */
	static final String				COMMANDS				= RUN_COMMAND + " manufacturerId | " + GET_VERSION_COMMAND + " | " + RESTART_SCHEDULER_COMMAND + " | " + GET_COMMANDS_COMMAND + "|" + KILL_COMMAND;
	public static final String		RECEIVED_REQUEST		= "OK";
	public static final String		UNKNOWN_REQUEST			= "Unknown Request";

	/**
	 * Set by bindSocket and cleared by closeSocket. It is read by the accept thread while the
	 * synchronized start and stop change it from other threads.
	 */
	private ServerSocket			serverSocket;


	private SocketInterface() {
		LOG.trace("SocketInterface()");
	}


	public static SocketInterface getInstance() {
		LOG.trace("getInstance()");
		return instance;
	}


	/**
	 * Binding happens here, but accepting runs on a background thread, so this returns once the
	 * socket is bound. A bind failure is logged, not thrown, and the unbound socket is closed.
	 */
	public synchronized void start() {
		LOG.trace("start()");
		try {
			// The bind must succeed first, because the accept thread reads serverSocket as soon as
			// it starts.
			bindSocket();
			waitForRequests();
		} catch (IOException ioe) {
			LOG.error("Error starting the ServerSocket on port - " + getPort(), ioe);
			closeSocket();
		}
	}


	public synchronized void stop() {
		LOG.trace("stop()");
		closeSocket();
	}


	private void closeSocket() {
		LOG.trace("closeSocket()");
		// Does nothing when start never created a socket or it is already closed, so stop can be
		// called repeatedly; if close throws, the field keeps its old value.
		if (serverSocket != null && !serverSocket.isClosed()) {
			try {
				serverSocket.close();
				serverSocket = null;
			} catch (IOException ioe) {
				LOG.warn("Error closing the ServerSocket", ioe);
			}
		}
	}


	private void bindSocket() throws IOException {
		LOG.trace("bindSocket()");
		serverSocket = new ServerSocket();
		SocketAddress addr = new InetSocketAddress(HOST_NAME, getPort());
		serverSocket.setSoTimeout(DONT_TIMEOUT_SOCKET);
		serverSocket.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
		// Fails with an IOException if the port is already in use; start catches it and logs it.
		serverSocket.bind(addr);
	}


	private int getPort() {
		LOG.trace("getPort()");
		Integer port = ConfigurationManager.getInstance().getInteger(SOCKET_PORT_KEY);
		// If the configuration has no value for the port key, 55555 is used, so an unconfigured
		// install listens on localhost:55555.
		if (port == null) {
			port = DEFAULT_PORT;
		}
		return port;
	}


	private void waitForRequests() {
		LOG.trace("waitForRequests()");
		Thread t = new Thread() {
			@Override
			public void run() {
				// Connections are served one after another: the next accept only runs once the
				// current reply has been written. Any exception ends the loop, and with it the
				// listener. That includes the one accept throws after stop closes the socket, and
				// any runtime error that escapes processRequest.
				while (true) {
					try {
						Socket socket = serverSocket.accept();
						processRequest(socket);
						socket.close();
					} catch (Exception e) {
						LOG.error("Error occured while acepting/dispatching socket requests", e);
						break;
					}
				}
			}
		};
		// As a daemon, this thread does not keep the JVM running on its own.
		t.setDaemon(true);
		t.start();
	}


	private void processRequest(Socket socket) {
		LOG.trace("processRequest(Socket)");

		BufferedReader in = null;
		BufferedWriter out = null;

		try {
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

			// Only the first line is read. If the client closes without sending a line, readLine
			// returns null and the reply is Unknown Request.
			String request = in.readLine();
			String result = dispatchRequest(request);
			out.write(result);
			// The trailing newline ends the reply, so a client can read it with a single readLine.
			out.write("\n");
			out.flush();

		} catch (IOException ioe) {
			LOG.error("Error processing request", ioe);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {}
			}
		}
	}


	private String dispatchRequest(String request) {
		LOG.trace("dispatchRequest(String)");
		String result = UNKNOWN_REQUEST;
		// A null or empty line skips every branch and keeps the Unknown Request result.
		if (request != null && request.length() != 0) {
			// The lower-cased copy is used only for matching; runManufacturer gets the original
			// text, so the manufacturer id keeps its case.
			String r = request.toLowerCase();

			// Prefix matching means "RUN 42" and "running" both take this branch, and anything
			// after a command word is ignored by the other branches.
			if (r.startsWith(RUN_COMMAND)) {
				result = RECEIVED_REQUEST;
				runManufacturer(request);
			} else if (r.startsWith(GET_VERSION_COMMAND)) {
				result = ConfigurationManager.getInstance().getVersion();
			} else if (r.startsWith(RESTART_SCHEDULER_COMMAND)) {
				result = RECEIVED_REQUEST;
				restartScheduler();
			} else if (r.startsWith(GET_COMMANDS_COMMAND)) {
				result = COMMANDS;
			} else if (r.startsWith(KILL_COMMAND)) {
				result = RECEIVED_REQUEST;
				stopTrayApplication();
			} else {
				result = UNKNOWN_REQUEST;
			}
		}
		return result;
	}


	private void runManufacturer(String request) {
		LOG.trace("runManufacturer(String)");
		// For "run 42", split gives ["run", "42"] and "42" is the manufacturer id. Any further
		// tokens are ignored.
		String[] split = request.split(" ");
		// With no id, nothing is run, although the caller has already set the reply to OK.
		if (split != null && split.length > 1) {
			ControllerManager.executeManufacturer(split[1]);
			RunTimePropertiesUtilities.saveRunTimes(split[1], new Date(), null);
		}
	}


	private void restartScheduler() {
		LOG.trace("restartScheduler()");
		// Runs on its own thread so the reply is not delayed. Failures are only logged.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					DataConnectScheduler scheduler = DataConnectScheduler.getInstance();
					// The scheduler is stopped before it is started again, so the instance is
					// never started twice.
					scheduler.stop();
					scheduler.start();
				} catch (Exception e) {
					LOG.error("Error restarting the scheduler", e);
				}
			}
		};
		t.start();
	}


	public void stopTrayApplication() {
		LOG.trace("stopTrayApplication()");

		boolean trayApplication = Engine.isTrayApplication();
		// When not running as a tray application, only a warning is logged, and the client still
		// gets OK.
		if (!trayApplication) {
			String msg = "Attempting to stop the Engine when it is NOT running as a Tray Application";
			LOG.warn(msg);
			return;
		}

		try {
			stop();
			DataConnectScheduler.getInstance().stop();
		} catch (Exception ignore) {
		} finally {
			// Exit runs even if stopping failed. It happens inside dispatchRequest, so
			// processRequest never writes the OK reply for a kill that goes through.
			System.exit(0);
		}
	}

}
