/*
 * Holds one serial port's line settings and two packet queues shared with a SerialThread. Callers
 * queue outgoing packets with AppendToSend and drain incoming ones with PopRece, while the thread
 * pops outgoing packets and appends received ones. Start creates and starts the thread only when
 * none is attached; Stop detaches it and waits for it to end. The queue and session-flag methods
 * are synchronized on this manager, the same monitor the thread takes when it calls them.
 */
package com.mitevan.communication.serial;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.util.IClientManager;
import com.mitevan.communication.util.PacketBuffer;

public class SerialManager implements IClientManager {
	// 串口名称
	String port;
	// 波特率
	int baud;
	// 数据位
	int databits;
	// 停止位
	int stopbit;
	// 校验位
	int paritybit;
	// 缓存长度
	int buffer_size = 16384;
	// 缓存列表最大长度
	int Max_size = 1000;
	// sleep次数
	int SleepCount = 1000;

	// 是否会话关闭
	boolean sessionClosed = true;
	// 发送列表
	PacketBuffer<Packet> sendList = new PacketBuffer<Packet>();
	// 接收列表
	PacketBuffer<Packet> receList = new PacketBuffer<Packet>();

	// 串口线程
	SerialThread thread = null;

	public SerialManager(String port, int baud, int databits, int stopbit,
			int paritybit, int buffer_size, int Max_size, int SleepCount) {
		this.port = port;
		this.baud = baud;
		this.databits = databits;
		this.stopbit = stopbit;
		this.paritybit = paritybit;
		this.buffer_size = buffer_size;
		this.Max_size = Max_size;
		this.SleepCount = SleepCount;
	}

	/**
	 * 客户端名称
	 */
	public String Name() {
		StringBuilder name_builder = new StringBuilder();
		// Example: port COM1 at 9600 baud, 8 data bits, 1 stop bit and parity 0 gives "Serial:COM1
		// 9600 8 1 0".
		name_builder.append("Serial:").append(port).append(" ").append(baud)
				.append(" ").append(databits).append(" ").append(stopbit)
				.append(" ").append(paritybit);
		return name_builder.toString();
	}

	/**
	 * 是否会话关闭
	 */
	public synchronized boolean IsSessionClosed() {
		return sessionClosed;
	}

	/**
	 * 设置是否会话关闭
	 * 
	 * @param value
	 */
	public synchronized void SetSessionClosed(boolean value) {
		sessionClosed = value;
	}

	/**
	 * 启动
	 */
	public synchronized void Start() {
		if (thread == null) {
			thread = new SerialThread(this);
			thread.start();
		}
	}

	/**
	 * 终止
	 */
	public void Stop() {
		// The field is swapped out under the lock, but requestStop is called outside it.
		// requestStop joins the thread, and that thread keeps calling this manager's synchronized
		// methods, so joining while holding the monitor could deadlock.
		SerialThread thread;
		synchronized (this) {
			thread = this.thread;
			this.thread = null;
		}
		if (thread != null) {
			thread.requestStop();
		}
	}

	/**
	 * 添加待发送数据
	 * 
	 * @param packet
	 */
	public synchronized void AppendToSend(Packet packet) {
		sendList.Append(packet, Max_size);
	}

	/**
	 * 取得并删除待发送数据
	 * 
	 * @return
	 */
	public synchronized Packet PopSend() {
		return sendList.Pop();
	}

	/**
	 * 添加接收数据
	 * 
	 * @param packet
	 */
	public synchronized void AppendToRece(Packet packet) {
		receList.Append(packet, Max_size);
	}

	/**
	 * 取得并删除接收数据
	 * 
	 * @return
	 */
	public synchronized Packet PopRece() {
		return receList.Pop();
	}
}
