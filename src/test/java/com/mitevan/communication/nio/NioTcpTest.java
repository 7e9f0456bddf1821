/*
 * Tests the NIO TCP managers over loopback: text framed by "(" and ")" and unframed bytes in both
 * directions, and a client list that empties when the client closes. The client reconnects to a
 * server restarted on the same port. Raw sockets act as the other peer to split a frame across two
 * reads and to receive a 16 MiB packet whole. A server whose bind failed starts once the port is
 * free. The helpers give an accept timeout, connect retries and exact-length reads.
 */
package com.mitevan.communication.nio;

import static com.mitevan.communication.TestSupport.*;
import static org.junit.Assert.*;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.entity.PacketEntity;
import com.mitevan.communication.nio.tcp.client.NIOTCPClientManager;
import com.mitevan.communication.nio.tcp.server.NIOTCPServerManager;
import com.mitevan.communication.util.LoggerUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class NioTcpTest {
	@Test
	public void separatedTextBothWaysAndTheClosedClientLeavesTheList() throws Exception {
		int port = freePort();
		NIOTCPServerManager server = new NIOTCPServerManager("127.0.0.1", port, "UTF-8", 16384, 1000, 1L, 1000, "(", ")");
		NIOTCPClientManager client = new NIOTCPClientManager("127.0.0.1", port, "UTF-8", 16384, 1000, 1L, 1000, "(", ")");
		server.Start();
		try {
			client.Start();
			client.AppendToSend(new Packet("one"));
			client.AppendToSend(new Packet("two"));
			PacketEntity one = until(server::PopRece);
			assertEquals("one", one.content.packetString);
			assertEquals("two", until(server::PopRece).content.packetString);
			assertArrayEquals(new String[] { one.address }, server.GetClientAddresss());
			assertNotNull(server.GetConnectTime(one.address));

			server.AppendToSend(one.address, new Packet("three"));
			assertEquals("three", until(client::PopRece).packetString);

			// Stop must return within 5 s and leave the client's session closed, and the server
			// must then drop the address.
			returnsInTime(client::Stop);
			assertTrue(client.IsSessionClosed());
			until(() -> server.GetClientAddresss().length == 0);
		} finally {
			// Stops again in finally, so a repeated Stop must also return in time.
			returnsInTime(client::Stop);
			returnsInTime(server::Stop);
		}
	}

	@Test
	public void bytesBothWaysAndTheServerStopsWithAClientConnected() throws Exception {
		int port = freePort();
		NIOTCPServerManager server = new NIOTCPServerManager("127.0.0.1", port, null, 16384, 1000, 1L, 1000);
		NIOTCPClientManager client = new NIOTCPClientManager("127.0.0.1", port, null, 16384, 1000, 1L, 1000);
		server.Start();
		client.Start();
		try {
			// 0x28 and 0x29 are '(' and ')'; with no frame text given, they pass through as plain
			// bytes.
			byte[] request = { 0x00, 0x28, (byte) 0xFF };
			byte[] answer = { (byte) 0xFE, 0x29 };
			client.AppendToSend(new Packet(request));
			PacketEntity entity = until(server::PopRece);
			assertArrayEquals(request, entity.content.packetBytes);
			server.AppendToSend(entity.address, new Packet(answer));
			assertArrayEquals(answer, until(client::PopRece).packetBytes);
			// Stopping the server disconnects the client; its next send must reach the new server
			// on the same port, so the client reconnects.
			returnsInTime(server::Stop);

			// 服务端停止时断开客户端，客户端重新连接到再次启动的服务端
			NIOTCPServerManager again = new NIOTCPServerManager("127.0.0.1", port, null, 16384, 1000, 1L, 1000);
			again.Start();
			try {
				client.AppendToSend(new Packet(request));
				assertArrayEquals(request, until(again::PopRece).content.packetBytes);
			} finally {
				returnsInTime(again::Stop);
			}
		} finally {
			returnsInTime(server::Stop);
			returnsInTime(client::Stop);
		}
	}

	@Test
	public void aFrameSplitAcrossTwoReadsIsJoinedOnBothSides() throws Exception {
		// These managers are given no logger of their own, so their lines go to the shared
		// recorder.
		List<String> log = sharedLog();
		int port = freePort();
		NIOTCPServerManager server = new NIOTCPServerManager("127.0.0.1", port, "UTF-8", 16384, 1000, 1L, 1000, "(", ")");
		server.Start();
		// The listener plays the server for the client, and a raw socket plays the client for the
		// server.
		try (ServerSocket listener = listener()) {
			NIOTCPClientManager client = new NIOTCPClientManager("127.0.0.1", listener.getLocalPort(), "UTF-8", 16384, 1000, 1L, 1000, "(", ")");
			client.Start();
			try (Socket toClient = listener.accept(); Socket toServer = connect(port)) {
				OutputStream out = toServer.getOutputStream();
				out.write("(sp".getBytes("UTF-8"));
				// Waiting until the server has logged the partial "(sp" forces two separate reads
				// instead of letting TCP merge the writes.
				until(() -> log.contains("info " + server.Name() + "\trece\t/127.0.0.1:" + toServer.getLocalPort() + "\t(sp"));
				out.write("lit)".getBytes("UTF-8"));
				assertEquals("split", until(server::PopRece).content.packetString);

				out = toClient.getOutputStream();
				out.write("(jo".getBytes("UTF-8"));
				// The client's log line has no sender address, unlike the server's.
				until(() -> log.contains("info " + client.Name() + "\trece\t(jo"));
				out.write("ined)".getBytes("UTF-8"));
				assertEquals("joined", until(client::PopRece).packetString);
			} finally {
				returnsInTime(client::Stop);
			}
		} finally {
			returnsInTime(server::Stop);
			// The shared logger is process-wide and must be reset for later tests.
			LoggerUtil.Instance().SetLogger(null);
		}
	}

	@Test
	public void aPacketLargerThanTheSocketTakesAtOnceArrivesWhole() throws Exception {
		// 16 << 20 = 16,777,216 bytes of seeded random data; ISO-8859-1 maps each byte to one char
		// and back, so the text round-trips losslessly.
		byte[] large = new byte[16 << 20];
		new Random(1).nextBytes(large);
		String text = new String(large, "ISO-8859-1");
		int port = freePort();
		// The buffer size is set to the packet length so the whole packet fits.
		NIOTCPServerManager server = new NIOTCPServerManager("127.0.0.1", port, "ISO-8859-1", large.length, 1000, 1L, 1000);
		server.Start();
		try (ServerSocket listener = listener()) {
			NIOTCPClientManager client = new NIOTCPClientManager("127.0.0.1", listener.getLocalPort(), "ISO-8859-1", large.length, 1000, 1L, 1000);
			client.Start();
			try (Socket fromClient = listener.accept(); Socket fromServer = connect(port)) {
				client.AppendToSend(new Packet(text));
				// readFully blocks until all bytes arrive, so the send must finish despite partial
				// writes on the socket.
				assertArrayEquals(large, readFully(fromClient, large.length));

				String address = "/127.0.0.1:" + fromServer.getLocalPort();
				// The server can address the raw socket only after it has accepted it; a non-null
				// connect time marks that.
				until(() -> server.GetConnectTime(address));
				server.AppendToSend(address, new Packet(text));
				assertArrayEquals(large, readFully(fromServer, large.length));
			} finally {
				returnsInTime(client::Stop);
			}
		} finally {
			returnsInTime(server::Stop);
		}
	}

	@Test
	public void aServerWhoseBindFailedStartsOnceThePortIsFree() throws Exception {
		List<String> log = sharedLog();
		// The blocker holds the port, so the server's bind fails; the server logs "warn", its name
		// and "Stop", then binds again after the port is freed.
		ServerSocket blocker = listener();
		int port = blocker.getLocalPort();
		NIOTCPServerManager server = new NIOTCPServerManager("127.0.0.1", port, "UTF-8", 16384, 1000, 1L, 1000);
		server.Start();
		try {
			until(() -> log.contains("warn " + server.Name() + "\tStop"));
			blocker.close();
			try (Socket socket = connect(port)) {
				socket.getOutputStream().write("free".getBytes("UTF-8"));
				assertEquals("free", until(server::PopRece).content.packetString);
			}
		} finally {
			// Closed again in case the earlier close was never reached; closing a closed
			// ServerSocket has no effect.
			blocker.close();
			returnsInTime(server::Stop);
			LoggerUtil.Instance().SetLogger(null);
		}
	}

	static ServerSocket listener() throws IOException {
		// Backlog 50 on loopback; the 5 s timeout stops accept from blocking forever.
		ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		listener.setSoTimeout(5000);
		return listener;
	}

	static Socket connect(int port) throws Exception {
		// A refused connection returns null, so until retries every 10 ms for up to 5 s while the
		// server is still binding.
		return until(() -> {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException refused) {
				return null;
			}
		});
	}

	static byte[] readFully(Socket socket, int length) throws IOException {
		// The timeout applies to each blocking read; DataInputStream.readFully loops until the
		// array is full or the stream ends.
		socket.setSoTimeout(5000);
		byte[] bytes = new byte[length];
		new DataInputStream(socket.getInputStream()).readFully(bytes);
		return bytes;
	}
}
