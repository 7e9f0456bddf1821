package com.mitevan.communication.nio;

import static com.mitevan.communication.TestSupport.*;
import static org.junit.Assert.*;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.entity.PacketEntity;
import com.mitevan.communication.nio.tcp.client.NIOTCPClientManager;
import com.mitevan.communication.nio.tcp.server.NIOTCPServerManager;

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

			returnsInTime(client::Stop);
			assertTrue(client.IsSessionClosed());
			until(() -> server.GetClientAddresss().length == 0);
		} finally {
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
			byte[] request = { 0x00, 0x28, (byte) 0xFF };
			byte[] answer = { (byte) 0xFE, 0x29 };
			client.AppendToSend(new Packet(request));
			PacketEntity entity = until(server::PopRece);
			assertArrayEquals(request, entity.content.packetBytes);
			server.AppendToSend(entity.address, new Packet(answer));
			assertArrayEquals(answer, until(client::PopRece).packetBytes);
			returnsInTime(server::Stop);
		} finally {
			returnsInTime(server::Stop);
			returnsInTime(client::Stop);
		}
	}
}
