/*
 * Runs the client socket loop for one NIOUDPClientManager: run keeps calling TryRun, which binds a
 * non-blocking datagram channel to the manager's local address, registers it for reads and writes
 * and polls it in listen until stop is set. An exception ends the attempt; the finally block
 * closes the channel and marks the session closed, and run binds again unless stopped. handleKey
 * moves received datagrams into the receive queue and sends at most one queued packet per writable
 * pass to the fixed target.
 */
package com.mitevan.communication.nio.udp.client;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.util.ExceptionUtil;
import com.mitevan.communication.util.HexToByte;
import com.mitevan.communication.util.LoggerUtil;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class NIOUDPClientThread extends Thread{
	/**
	 * Reused for every send and sized to buffer_size; a packet longer than that makes put throw,
	 * which ends listen and makes TryRun rebind the socket.
	 */
	private ByteBuffer sendbuffer;
	private SocketAddress targetAddress; 
	private DatagramChannel socketChannel;  
	private Selector selector;  
	public NIOUDPClientManager manager;
	public NIOUDPClientThread(NIOUDPClientManager manager){
		this.manager=manager;		
		this.sendbuffer = ByteBuffer.allocate(this.manager.buffer_size);
	}
	private volatile boolean stop = false;  
	/**
	 * Sets the flag tested by both run and listen, then waits for the thread to end, so on return
	 * the channel has been closed.
	 */
	public void requestStop() {  
        this.stop = true;  
        try {  
            this.join();  
        } catch (InterruptedException e) {  
            e.printStackTrace();  
        }  
    }  
	public void run() {
		while (!this.stop) {
			TryRun();
		}
	}
	public void TryRun() {
		try {
			socketChannel = DatagramChannel.open();
			socketChannel.configureBlocking(false);
			DatagramSocket socket = socketChannel.socket();
			InetSocketAddress localAddress = new InetSocketAddress(InetAddress.getByName(manager.ip),
					manager.port);
			socket.bind(localAddress);
			selector = Selector.open();
			socketChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			
			targetAddress = new InetSocketAddress(InetAddress.getByName(manager.targetIp),
					manager.targetPort);
			
			this.manager.SetSessionClosed(false);
			LoggerUtil.Instance().warn(this.manager.Name() + "\tStart");
			this.listen();
		} catch (Exception ex) {
			LoggerUtil.Instance().error(ExceptionUtil.Instance().GetMessage(ex));
		} finally {
			try {
				socketChannel.close();
				if (selector != null) {
					selector.close();
				}
				this.manager.SetSessionClosed(true);
				LoggerUtil.Instance().warn(this.manager.Name() + "\tStop");
			} catch (IOException ex) {
				LoggerUtil.Instance().error(ExceptionUtil.Instance().GetMessage(ex));
			}

		}
	}
	private void listen() throws IOException {
		int cycleNumber=0;
		while (!this.stop) {
			this.selector.select(this.manager.SelectTimeout);
			Set<SelectionKey> selectionKeys = this.selector.selectedKeys();
			Iterator<SelectionKey> iterator = selectionKeys.iterator();
			while (iterator.hasNext()) {
				SelectionKey selectionKey = iterator.next();
				this.handleKey(selectionKey);
			}
			// The selector never removes keys from its selected set, so without this each key
			// would be handled again on every pass.
			selectionKeys.clear();
			cycleNumber++;
			// The channel stays registered for writes and is nearly always writable, so select
			// rarely waits; a 1 ms sleep every SleepCount passes, for example once per 1000 by
			// default, keeps the loop from spinning constantly.
			if(cycleNumber==this.manager.SleepCount){
				cycleNumber=0;
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public void handleKey(SelectionKey selectionKey) throws IOException {
		// Reading is checked first, so when a key is both readable and writable in one pass
		// nothing is sent until a later pass.
		if (selectionKey.isReadable()) {
			DatagramChannel client = (DatagramChannel) selectionKey.channel();
			ByteBuffer receivebuffer = ByteBuffer.allocate(this.manager.buffer_size);
			// A datagram longer than buffer_size is cut to the buffer's length by receive; copyOf
			// then keeps only the bytes actually written.
			client.receive(receivebuffer);
			byte[] bytesRece = Arrays.copyOf(receivebuffer.array(), receivebuffer.position());
			if (this.manager.encoding == null) {
				Packet packet = new Packet(bytesRece);
				this.manager.AppendToRece(packet);
				LoggerUtil.Instance().info(this.manager.Name() + "\trece\t" + HexToByte.byteToHex(packet.packetBytes));
			} else {
				String packetRece = new String(bytesRece, this.manager.encoding);
				packetRece = packetRece.trim();
				Packet packet = new Packet(packetRece);
				this.manager.AppendToRece(packet);
				LoggerUtil.Instance().info(this.manager.Name() + "\trece\t" + packet.packetString);
			}
		 
		} else if (selectionKey.isWritable()) {
			DatagramChannel client = (DatagramChannel) selectionKey.channel();
			Packet packet = this.manager.PopSend();
			if (packet != null) {
				this.sendbuffer.clear();
				if (this.manager.encoding == null) {
					this.sendbuffer.put(packet.packetBytes);
					LoggerUtil.Instance().info(this.manager.Name() + "\tsend\t" + HexToByte.byteToHex(packet.packetBytes));
				} else {
					this.sendbuffer.put(packet.packetString.getBytes(this.manager.encoding));
					LoggerUtil.Instance().info(this.manager.Name() + "\tsend\t" + packet.packetString);
				}
				this.sendbuffer.flip();
				client.send(this.sendbuffer,this.targetAddress);
			}
		}
	}
}
