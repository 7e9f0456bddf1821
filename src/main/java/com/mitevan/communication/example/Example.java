/*
 * Starts a local TCP server and a client on the same address and port. The client sends each
 * command-line argument as one packet, and the server answers each one with "answer to" plus the
 * received text. The main thread polls both receive queues until every word has been received and
 * answered, or five seconds pass. It then stops both managers.
 */
package com.mitevan.communication.example;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.entity.PacketEntity;
import com.mitevan.communication.mina.tcp.client.TCPClientManager;
import com.mitevan.communication.mina.tcp.server.TCPServerManager;
import com.mitevan.communication.util.LoggerImpl;
import com.mitevan.communication.util.LoggerUtil;

/**
 * 示例：MINA TCP服务端与客户端，拆包并压缩，客户端发送每个参数，服务端逐个回复
 */
public class Example {
	public static void main(String[] args) throws Exception {
		LoggerUtil.Instance().SetLogger(LoggerImpl.Instance());

		TCPServerManager server = new TCPServerManager("127.0.0.1", 9123, "UTF-8", true, 1000, (byte) 0x02, (byte) 0x03);
		TCPClientManager client = new TCPClientManager("127.0.0.1", 9123, "UTF-8", true, 1000, (byte) 0x02, (byte) 0x03);
		server.Start();
		client.Start();

		for (String word : args) {
			client.AppendToSend(new Packet(word));
		}

		int serverCount = 0, clientCount = 0;
		long deadline = System.currentTimeMillis() + 5000;
		// Keeps going while either side has fewer packets than there are arguments. For example,
		// two words need two server receipts and two client replies. With no arguments the loop
		// never runs.
		while ((serverCount < args.length || clientCount < args.length) && System.currentTimeMillis() < deadline) {
			PacketEntity entity = server.PopRece();
			if (entity != null) {
				serverCount++;
				System.out.println("server received from " + entity.address + ": " + entity.content.packetString);
				// The reply goes back to the sender's address, so each word yields exactly one
				// packet at the client.
				server.AppendToSend(entity.address, new Packet("answer to " + entity.content.packetString));
			}
			Packet packet = client.PopRece();
			if (packet != null) {
				clientCount++;
				System.out.println("client received: " + packet.packetString);
			}
			// Sleeps only when both queues were empty, which avoids busy spinning without slowing
			// the draining.
			if (entity == null && packet == null) {
				Thread.sleep(10);
			}
		}

		client.Stop();
		server.Stop();
		// MINA的工作线程在Stop后仍存活一分钟，显式退出
		System.exit(0);
	}
}
