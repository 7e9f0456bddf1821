/*
 * Runs the server socket loop for one NIOUDPServerManager: run keeps calling TryRun, which binds a
 * non-blocking datagram channel to the manager's address, registers it for reads and writes and
 * polls it in listen until stop is set. An exception ends the attempt, the finally block closes
 * selector and socket, and run binds again unless stopped. handleKey passes each datagram with its
 * sender to the manager and, on a writable pass, sends at most one entity returned by PopSend to
 * that entity's own address.
 */
package com.mitevan.communication.nio.udp.server;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.entity.UDPSendEntity;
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

public class NIOUDPServerThread extends Thread{
	/**
	 * Shared by all sends and sized to buffer_size; an entity longer than that makes put throw,
	 * which ends listen and rebinds the socket.
	 */
	private ByteBuffer sendbuffer;
	private DatagramChannel serverSocketChannel;  
	private DatagramSocket serverSocket;
	private Selector selector;  
	public NIOUDPServerManager manager;
	public NIOUDPServerThread(NIOUDPServerManager manager){
		this.manager=manager;
		this.sendbuffer = ByteBuffer.allocate(this.manager.buffer_size);
	}
	private volatile boolean stop = false;  
	/**
	 * Sets the flag read by run and listen and then joins, so on return the socket has been
	 * closed.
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
			serverSocketChannel = DatagramChannel.open();
			serverSocketChannel.configureBlocking(false);
			serverSocket = serverSocketChannel.socket();
			InetSocketAddress serverAddress = new InetSocketAddress(InetAddress.getByName(manager.ip),
					manager.port);
			serverSocket.bind(serverAddress);
			selector = Selector.open();
			serverSocketChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			LoggerUtil.Instance().warn(this.manager.Name() + "\tStart");
			this.listen();
		} catch (Exception ex) {
			LoggerUtil.Instance().error(ExceptionUtil.Instance().GetMessage(ex));
		} finally {
			try {
				if (selector != null) {
					selector.close();
				}
				serverSocket.close();
				serverSocketChannel.close();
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
			selectionKeys.clear();
			cycleNumber++;
			// The channel is registered for writes and almost always writable, so select seldom
			// blocks; sleeping 1 ms every SleepCount passes, for example once per 1000 by default,
			// limits the spinning.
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

	private void handleKey(SelectionKey selectionKey) throws IOException {
		DatagramChannel channel = null;  
		// Read wins over write when both are ready, so a busy sender delays queued replies to
		// later passes.
		if (selectionKey.isReadable()) {
			channel = (DatagramChannel) selectionKey.channel();
			ByteBuffer receivebuffer = ByteBuffer.allocate(this.manager.buffer_size);
			// The returned address identifies the sender and is what the manager stores for
			// replies; a datagram larger than buffer_size is truncated by receive.
			SocketAddress socketAddress = channel.receive(receivebuffer);
			byte[] bytesRece = Arrays.copyOf(receivebuffer.array(), receivebuffer.position());
			if (this.manager.encoding == null) {
				Packet packet = new Packet(bytesRece);
				this.manager.AppendToRece(socketAddress,packet);
				LoggerUtil.Instance().info(this.manager.Name() + "\trece\t" + socketAddress.toString() + "\t" + HexToByte.byteToHex(packet.packetBytes));
			} else {
				String packetRece = new String(bytesRece, this.manager.encoding);
				// trim strips leading and trailing whitespace and control characters, so such
				// bytes at either end never reach the packet.
				packetRece = packetRece.trim();
				Packet packet = new Packet(packetRece);
				this.manager.AppendToRece(socketAddress,packet);
				LoggerUtil.Instance().info(this.manager.Name() + "\trece\t" + socketAddress.toString() + "\t" + packet.packetString);
			}

		} else if (selectionKey.isWritable()) {
			channel = (DatagramChannel) selectionKey.channel();
			UDPSendEntity entity = this.manager.PopSend();
			if (entity != null) {
				this.sendbuffer.clear();
				if (this.manager.encoding == null) {
					this.sendbuffer.put(entity.content.packetBytes);
					LoggerUtil.Instance().info(this.manager.Name() + "\tsend\t" + entity.address.toString() + "\t" + HexToByte.byteToHex(entity.content.packetBytes));
				} else {
					this.sendbuffer.put(entity.content.packetString.getBytes(this.manager.encoding));
					LoggerUtil.Instance().info(this.manager.Name() + "\tsend\t" + entity.address.toString() + "\t" + entity.content.packetString);
				}
				this.sendbuffer.flip();
				channel.send(this.sendbuffer,entity.address);
			}
		}
	}
}
