/*
 * Tests the NIO UDP managers over loopback: text and bytes in both directions, with the sender
 * listed under its address. A send to a client that never sent is dropped until
 * AllowJustSend_UDP(true), and the server keeps running meanwhile. Managers whose bind failed
 * start once their ports are freed. Sends are repeated inside until because datagrams sent before
 * the peer is bound are lost.
 */
package com.mitevan.communication.nio;

import static com.mitevan.communication.TestSupport.*;
import static org.junit.Assert.*;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.entity.PacketEntity;
import com.mitevan.communication.nio.udp.client.NIOUDPClientManager;
import com.mitevan.communication.nio.udp.server.NIOUDPServerManager;
import com.mitevan.communication.util.LoggerUtil;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import org.junit.Test;

public class NioUdpTest {
	@Test
	public void textBothWaysAndTheSenderIsListed() throws Exception {
		int serverPort = freePort(), clientPort = freePort();
		NIOUDPServerManager server = new NIOUDPServerManager("127.0.0.1", serverPort, "UTF-8", 16384, 1000, 1L, 1000);
		NIOUDPClientManager client = new NIOUDPClientManager("127.0.0.1", clientPort, "127.0.0.1", serverPort, "UTF-8", 16384, 1000, 1L, 1000);
		server.Start();
		client.Start();
		try {
			// 服务端绑定之前发出的数据报会丢失，故重发至收到
			PacketEntity entity = until(() -> {
				// Each poll sends another ping, so several may arrive; only the first one popped
				// is checked.
				client.AppendToSend(new Packet("ping"));
				return server.PopRece();
			});
			assertEquals("/127.0.0.1:" + clientPort, entity.address);
			assertEquals("ping", entity.content.packetString);
			assertArrayEquals(new String[] { entity.address }, server.GetClientAddresss());
			assertNotNull(server.GetConnectTime(entity.address));

			server.AppendToSend(entity.address, new Packet("pong"));
			assertEquals("pong", until(client::PopRece).packetString);
		} finally {
			returnsInTime(client::Stop);
			returnsInTime(server::Stop);
		}
		// After Stop, the client must report its session closed.
		assertTrue(client.IsSessionClosed());
	}

	@Test
	public void bytesKeepTheirLengthAndReachAClientThatNeverSent() throws Exception {
		int serverPort = freePort(), clientPort = freePort(), silentPort = freePort();
		// With a null charset the packets are compared as bytes.
		NIOUDPServerManager server = new NIOUDPServerManager("127.0.0.1", serverPort, null, 16384, 1000, 1L, 1000);
		NIOUDPClientManager client = new NIOUDPClientManager("127.0.0.1", clientPort, "127.0.0.1", serverPort, null, 16384, 1000, 1L, 1000);
		NIOUDPClientManager silent = new NIOUDPClientManager("127.0.0.1", silentPort, "127.0.0.1", serverPort, null, 16384, 1000, 1L, 1000);
		List<String> log = sharedLog();
		server.Start();
		client.Start();
		silent.Start();
		try {
			byte[] request = { 0x01, 0x00, 0x02 };
			// The zero byte in the middle must survive, so the packet keeps its full length.
			PacketEntity entity = until(() -> {
				client.AppendToSend(new Packet(request));
				return server.PopRece();
			});
			assertArrayEquals(request, entity.content.packetBytes);
			// 不允许只发送时，发往未收到过的地址的包被丢弃，服务端照常运行
			server.AppendToSend("/127.0.0.1:" + silentPort, new Packet(new byte[] { 0x05 }));
			// An answer to the known address must still arrive after the dropped packet.
			server.AppendToSend(entity.address, new Packet(new byte[] { 0x03, 0x00 }));
			assertArrayEquals(new byte[] { 0x03, 0x00 }, until(client::PopRece).packetBytes);
			// The dropped packet must not make the server log its stop warning.
			assertFalse(log.contains("warn " + server.Name() + "\tStop"));

			// Waits until silent's session is open, so the datagram is not sent before silent has
			// bound its port.
			until(() -> !silent.IsSessionClosed());
			server.AllowJustSend_UDP(true);
			server.AppendToSend("/127.0.0.1:" + silentPort, new Packet(new byte[] { 0x04 }));
			assertArrayEquals(new byte[] { 0x04 }, until(silent::PopRece).packetBytes);
		} finally {
			returnsInTime(client::Stop);
			returnsInTime(silent::Stop);
			returnsInTime(server::Stop);
			LoggerUtil.Instance().SetLogger(null);
		}
	}

	@Test
	public void aServerAndAClientWhoseBindFailedStartOnceTheirPortsAreFree() throws Exception {
		List<String> log = sharedLog();
		// Both blockers hold their ports, so the server and the client each fail to bind, log
		// their stop warning, and then retry.
		DatagramSocket serverBlocker = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		DatagramSocket clientBlocker = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int serverPort = serverBlocker.getLocalPort(), clientPort = clientBlocker.getLocalPort();
		NIOUDPServerManager server = new NIOUDPServerManager("127.0.0.1", serverPort, "UTF-8", 16384, 1000, 1L, 1000);
		NIOUDPClientManager client = new NIOUDPClientManager("127.0.0.1", clientPort, "127.0.0.1", serverPort, "UTF-8", 16384, 1000, 1L, 1000);
		server.Start();
		client.Start();
		try {
			until(() -> log.contains("warn " + server.Name() + "\tStop") && log.contains("warn " + client.Name() + "\tStop"));
			serverBlocker.close();
			clientBlocker.close();
			PacketEntity entity = until(() -> {
				client.AppendToSend(new Packet("free"));
				return server.PopRece();
			});
			// The sender's address shows that the client bound its own port after the retry.
			assertEquals("/127.0.0.1:" + clientPort, entity.address);
		} finally {
			serverBlocker.close();
			clientBlocker.close();
			returnsInTime(client::Stop);
			returnsInTime(server::Stop);
			LoggerUtil.Instance().SetLogger(null);
		}
	}
}
