/*
 * End-to-end tests of the MINA UDP managers on loopback. The server answers a client at the
 * address it received from, and it reaches a client that never sent only after
 * AllowJustSend_UDP(true). The second test calls UDPServerIoHandler.sessionOpened for 60000
 * in-memory sessions at once and answers each.
 */
package com.mitevan.communication.mina;

import static com.mitevan.communication.TestSupport.*;
import static org.junit.Assert.*;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.entity.PacketEntity;
import com.mitevan.communication.mina.udp.client.UDPClientManager;
import com.mitevan.communication.mina.udp.server.UDPServerIoHandler;
import com.mitevan.communication.mina.udp.server.UDPServerManager;

import org.apache.mina.filter.codec.ProtocolCodecSession;

import org.junit.Test;

public class MinaUdpTest {
	@Test
	public void answersTheSenderAndReachesAClientThatNeverSent() throws Exception {
		// Three free ports: the server, a client that sends, and a silent client that only
		// listens.
		int serverPort = freePort(), clientPort = freePort(), silentPort = freePort();
		UDPServerManager server = new UDPServerManager("127.0.0.1", serverPort, "UTF-8", true, 1000);
		UDPClientManager client = new UDPClientManager("127.0.0.1", clientPort, "127.0.0.1", serverPort, "UTF-8", true, 1000);
		UDPClientManager silent = new UDPClientManager("127.0.0.1", silentPort, "127.0.0.1", serverPort, "UTF-8", true, 1000);
		server.Start();
		try {
			client.AppendToSend(new Packet("ping"));
			PacketEntity entity = until(server::PopRece);
			assertEquals("/127.0.0.1:" + clientPort, entity.address);
			assertEquals("ping", entity.content.packetString);
			assertArrayEquals(new String[] { entity.address }, server.GetClientAddresss());
			server.AppendToSend(entity.address, new Packet("pong"));
			assertEquals("pong", until(client::PopRece).packetString);

			silent.Start();
			// This packet is never checked directly; if it arrived, silent's first PopRece would
			// return it and the "unasked" assertion would fail.
			server.AppendToSend("/127.0.0.1:" + silentPort, new Packet("not sent while just-send is off"));
			server.AllowJustSend_UDP(true);
			server.AppendToSend("/127.0.0.1:" + silentPort, new Packet("unasked"));
			assertEquals("unasked", until(silent::PopRece).packetString);
		} finally {
			client.Stop();
			silent.Stop();
			server.Stop();
		}
	}

	@Test
	public void sessionsOpenedOnManyThreadsAtOnceCanAllBeAnswered() throws Exception {
		// Port 0 and never started; only the handler and the send path are used.
		UDPServerManager server = new UDPServerManager("127.0.0.1", 0, "UTF-8", 1000);
		UDPServerIoHandler handler = new UDPServerIoHandler(server);
		long answered = 0;
		for (ProtocolCodecSession session : onFourThreads(handler::sessionOpened)) {
			server.AppendToSend(session.getRemoteAddress().toString(), new Packet("answer"));
			answered += session.getWrittenMessages();
		}
		// One written message per session across all 60000 sessions opened concurrently.
		assertEquals(60000, answered);
	}
}
