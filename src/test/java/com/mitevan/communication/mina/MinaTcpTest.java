/*
 * End-to-end tests of the MINA TCP managers on loopback, with frames that start with 0x7E and end
 * with 0x0D 0x0A. Payloads that contain the frame and escape bytes travel both ways. Recorder
 * proxies capture handler events and log lines, and the server's client list follows the
 * connection. The client reconnects on its next send after Stop, and the server stops in time with
 * more connections open than processors. The second test calls TCPServerIoHandler.sessionOpened
 * for 60000 in-memory sessions at once and then sends to each.
 */
package com.mitevan.communication.mina;

import static com.mitevan.communication.TestSupport.*;
import static org.junit.Assert.*;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.entity.PacketEntity;
import com.mitevan.communication.mina.tcp.client.TCPClientManager;
import com.mitevan.communication.mina.tcp.server.TCPServerIoHandler;
import com.mitevan.communication.mina.tcp.server.TCPServerManager;
import com.mitevan.communication.util.IHandlerManager;
import com.mitevan.communication.util.ILogger;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;

public class MinaTcpTest {
	static final byte[] PREFIX = { 0x7E };
	static final byte[] SUFFIX = { 0x0D, 0x0A };

	@Test
	public void framedCompressedBytesBothWaysAndTheClientListFollowsTheConnection() throws Exception {
		int port = freePort();
		List<String> events = Collections.synchronizedList(new ArrayList<>());
		List<String> lines = Collections.synchronizedList(new ArrayList<>());
		TCPServerManager server = new TCPServerManager("127.0.0.1", port, null, true, 1000, PREFIX, SUFFIX);
		server.setHandlerManager(recorder(IHandlerManager.class, events));
		server.setLogger(recorder(ILogger.class, lines));
		TCPClientManager client = new TCPClientManager("127.0.0.1", port, null, true, 1000, PREFIX, SUFFIX);
		server.Start();
		try {
			// Both payloads contain the prefix, suffix and escape bytes 0x80 0x81, so they arrive
			// equal only if escaping works on the wire.
			byte[] first = { 0x7E, 0x0D, 0x0A, 0x00, (byte) 0x80, (byte) 0x81, 0x7E };
			byte[] second = { 0x0D, 0x0A, 0x7E, 0x01 };
			// The client is never started; the test expects AppendToSend itself to open the
			// connection.
			client.AppendToSend(new Packet(first));
			client.AppendToSend(new Packet(second));
			PacketEntity one = until(server::PopRece);
			PacketEntity two = until(server::PopRece);
			assertArrayEquals(first, one.content.packetBytes);
			assertArrayEquals(second, two.content.packetBytes);
			// Both packets came over one connection, so they share one address, which is also the
			// only entry in the client list.
			assertEquals(one.address, two.address);
			assertArrayEquals(new String[] { one.address }, server.GetClientAddresss());
			assertNotNull(server.GetConnectTime(one.address));
			until(() -> events.stream().anyMatch(e -> e.startsWith("messageReceived ")));
			// The server logs each read as "info", its name, "rece", the sender and the received
			// bytes in hex; the hex here is the first payload, not the escaped wire bytes.
			until(() -> lines.contains("info " + server.Name() + "\trece\t" + one.address + "\t7E0D0A0080817E"));

			server.AppendToSend(one.address, new Packet(first));
			assertArrayEquals(first, until(client::PopRece).packetBytes);

			client.Stop();
			until(() -> server.GetClientAddresss().length == 0);
			until(client::IsSessionClosed);

			// A send after Stop must reconnect, and the server must receive it on a new session.
			client.AppendToSend(new Packet(second));
			assertArrayEquals(second, until(server::PopRece).content.packetBytes);

			// 在线客户端多于IO处理线程时停止
			List<Socket> more = new ArrayList<>();
			// The loop ends at processors + 2 raw sockets; with the client's session that makes
			// processors + 3 listed addresses.
			while (more.size() <= Runtime.getRuntime().availableProcessors() + 1) {
				more.add(new Socket("127.0.0.1", port));
			}
			until(() -> server.GetClientAddresss().length == more.size() + 1);
			// Stop must return within 5 s even with these connections open, and it must close the
			// client's session.
			returnsInTime(server::Stop);
			until(client::IsSessionClosed);
			for (Socket socket : more) {
				socket.close();
			}
		} finally {
			// Stop runs again in finally whatever happened above, so a repeated Stop must also
			// return in time.
			client.Stop();
			returnsInTime(server::Stop);
		}
	}

	@Test
	public void sessionsOpenedOnManyThreadsAtOnceCanAllBeSentTo() throws Exception {
		// Port 0 and never started: only the handler and the send path are used, with no socket.
		TCPServerManager server = new TCPServerManager("127.0.0.1", 0, null, 1000);
		TCPServerIoHandler handler = new TCPServerIoHandler(server);
		long sent = 0;
		for (ProtocolCodecSession session : onFourThreads(handler::sessionOpened)) {
			// Each session is addressed by its remote address string, so sessionOpened must have
			// listed every session under that key.
			server.AppendToSend(session.getRemoteAddress().toString(), new Packet(new byte[] { 1 }));
			sent += session.getWrittenMessages();
		}
		// Each session records one written message, so 60000 shows that no session opened
		// concurrently was lost.
		assertEquals(60000, sent);
	}
}
