/*
 * Tests run an AsynServerSocket and AsynClientSocket against each other over loopback under
 * Robolectric. Each test gets a fresh server on a port that was free a moment before. Recorder
 * turns every listener callback into a string in one list. Tests poll that list with await until
 * an event has been seen enough times, or fail after five seconds. connectClient returns only once
 * both ends have reported the connection, so the order of entries in serverLog.clients follows the
 * order of connectClient calls.
 */
package com.drasavia.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketJobsTest {

	private static final String IP = "127.0.0.1";

	/** Records what the library tells an app, one string per callback. */
	static class Recorder implements IServerInfoListner, IReceiveListner {
		/**
		 * The list is synchronized because callbacks arrive on library threads while the test
		 * thread polls it.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Client handles are kept in the order onAddClient reports them, so tests can pick one by
		 * position.
		 */
		final List<AsynServerSocket.Client> clients = Collections.synchronizedList(new ArrayList<AsynServerSocket.Client>());

		public void getUserLog(String mes) { events.add("log " + mes); }
		public void receiveMsg(String ip, String mes) { events.add("recv " + ip + " " + mes); }
		public void sendMsg(String mes) { events.add("sent " + mes); }
		public void getServerInfo(String mes) { events.add("info " + mes); }
		public void onAddClient(AsynServerSocket.Client client) {
			clients.add(client);
			events.add("added");
		}
		public void receiveMsg(String message) { events.add("recv " + message); }
		public void onConnected(String message) { events.add(message); }
		public void onDisconnected(String message) { events.add(message); }
		public void onError(int errCode, String message) { events.add("error " + errCode); }

		/**
		 * Collections.frequency iterates the list, so the list's own lock must be held or a
		 * concurrent add could break the iteration.
		 */
		int count(String event) {
			synchronized (events) {
				return Collections.frequency(events, event);
			}
		}

		/**
		 * Polls every 10 ms against a 5000 ms deadline and waits for at least the given count, not
		 * an exact one. The failure message prints the whole event list.
		 */
		void await(String event, int times) throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			while (count(event) < times) {
				if (System.currentTimeMillis() > end) {
					fail("not told " + times + "x '" + event + "': " + events);
				}
				Thread.sleep(10);
			}
		}

		void await(String event) throws InterruptedException {
			await(event, 1);
		}
	}

	private int port;
	private Recorder serverLog;
	private AsynServerSocket server;

	@Before
	public void startServer() throws Exception {
		// Port 0 makes the OS pick a free port; the socket is closed again so the server can bind
		// that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		serverLog = new Recorder();
		server = new AsynServerSocket(port);
		server.registerIServerInfoListner(serverLog);
		server.connect();
		InetAddress host = InetAddress.getLocalHost();
		// Server startup counts as finished only once it has sent both the host address and the
		// host name, each ending in a newline.
		serverLog.await("info " + host.getHostAddress() + "\n");
		serverLog.await("info " + host.getHostName() + "\n");
	}

	private AsynClientSocket connectClient(Recorder log) throws InterruptedException {
		AsynClientSocket client = new AsynClientSocket(IP, port);
		client.registerReceiveListner(log);
		// The count is taken before connecting, so the wait below is for this client's addition
		// and not an earlier one.
		int before = serverLog.count("added");
		client.connect();
		log.await("connected");
		serverLog.await("added", before + 1);
		return client;
	}

	@Test
	public void clientAndServerExchangeStrings() throws Exception {
		Recorder log = new Recorder();
		AsynClientSocket client = connectClient(log);
		assertEquals(1, serverLog.count("log connect: " + IP));
		assertTrue(client.isConnected());

		// the main looper is never run here: sending must not need the app's main thread
		client.sendMessage("hello");
		serverLog.await("recv " + IP + " hello");
		// A second thread sends 2000 messages while this thread sends 2000 more, so the server
		// must see at least 4000 "both" messages.
		Thread worker = new Thread(() -> {
			for (int i = 0; i < 2000; i++) client.sendMessage("both");
		});
		worker.start();
		for (int i = 0; i < 2000; i++) client.sendMessage("both");
		worker.join();
		serverLog.await("recv " + IP + " both", 4000);

		server.broadcast("news");
		log.await("recv news");
		serverLog.await("sent to " + IP + ": news");
	}

	@Test
	public void notifyWritesToOneClient() throws Exception {
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		connectClient(first);
		connectClient(second);

		// Index 1 is the second client, because connectClient waited for the first client's
		// "added" before connecting the second.
		server.notify(serverLog.clients.get(1), "only you");
		second.await("recv only you");
		server.broadcast("all");
		first.await("recv all");
		// The broadcast went out after the notify, so once "all" has arrived at the first client,
		// "only you" has had time to arrive too.
		assertEquals(0, first.count("recv only you"));
	}

	@Test
	public void disconnectAllClientDropsClientsAndKeepsListening() throws Exception {
		Recorder first = new Recorder();
		connectClient(first);
		AsynServerSocket.Client gone = serverLog.clients.get(0);

		server.disconnectAllClient();
		serverLog.await("log disconnect: " + IP);
		first.await("error " + AsynClientSocket.ERR_INPUT);
		// Notifying a client that was already dropped must not reach it; the check below confirms
		// that.
		server.notify(gone, "late");

		Recorder later = new Recorder();
		connectClient(later);
		server.broadcast("again");
		later.await("recv again");
		assertEquals(0, first.count("recv again") + first.count("recv late"));
	}

	@Test
	public void clientDisconnectsAndTellsItsState() throws Exception {
		Recorder log = new Recorder();
		AsynClientSocket client = new AsynClientSocket(IP, port);
		client.registerReceiveListner(log);
		assertFalse(client.isConnected());
		client.connect();
		log.await("connected");
		// onConnected comes before the receive loop starts; disconnect() needs that loop
		server.broadcast("up");
		log.await("recv up");

		client.disconnect();
		// No await here: the "disconnected" callback must already have happened when disconnect()
		// returns.
		assertEquals(1, log.count("disconnected"));
		assertFalse(client.isConnected());
		serverLog.await("log disconnect: " + IP);
	}

	@Test
	public void clientReportsConnectError() throws Exception {
		int closed;
		// The port is closed again before connecting, so nothing listens on it and the connect is
		// expected to fail.
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		Recorder log = new Recorder();
		AsynClientSocket client = new AsynClientSocket(IP, closed);
		client.registerReceiveListner(log);
		client.connect();
		log.await("error " + AsynClientSocket.ERR_CONNECT);
	}

	@Test
	public void leftClientsFreeTheirPlacesAndOneOverBacklogIsClosed() throws Exception {
		for (int i = 0; i < 100; i++) {
			new Socket(IP, port).close();
		}
		// Each of the 100 short connections must produce its own disconnect log.
		serverLog.await("log disconnect: " + IP, 100);
		List<Socket> live = new ArrayList<>();
		try {
			for (int i = 0; i < 150; i++) {
				live.add(new Socket(IP, port));
			}
			// 250 connect logs means the 100 earlier connections plus these 150 live ones.
			serverLog.await("log connect: " + IP, 250);
			Socket extra = new Socket(IP, port);
			live.add(extra);
			extra.setSoTimeout(5000);
			// read returns -1 when the stream ends, so the server must close this 151st live
			// connection within the 5 s timeout.
			assertEquals(-1, extra.getInputStream().read());
		} finally {
			for (Socket s : live) {
				s.close();
			}
		}
	}
}
