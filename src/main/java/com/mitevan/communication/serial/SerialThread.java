/*
 * Runs one serial connection: run keeps calling TryRun, which reopens the port, until requestStop
 * sets the stop flag and joins. Each attempt opens the port named in the manager, registers this
 * object as the event listener, applies the manager's line settings and then stays in listen,
 * which pops queued packets and writes them. Incoming bytes arrive separately through serialEvent,
 * which the port library calls when data is available, and go to the manager's receive queue. A
 * packet whose write fails is kept in unsent and sent first after the port is reopened.
 */
package com.mitevan.communication.serial;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.util.ExceptionUtil;
import com.mitevan.communication.util.HexToByte;
import com.mitevan.communication.util.LoggerUtil;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 串口数据处理线程
 */
public class SerialThread extends Thread implements SerialPortEventListener {
	// 接收缓存
	private byte[] receiveBuffer;
	// 串口口标识
	CommPortIdentifier portId;
	// 串口
	SerialPort serialPort;
	// 输入流
	InputStream inputStream;
	// 输出流
	OutputStream outputStream;

	// 主程序管理
	public SerialManager manager;

	/**
	 * 构造函数
	 * 
	 * @param manager
	 */
	public SerialThread(SerialManager manager) {
		this.manager = manager;

		// Sized once from the manager. Each read in serialEvent takes at most this many bytes, so
		// a larger burst becomes several packets.
		receiveBuffer = new byte[this.manager.buffer_size];
	}

	// 标识
	private volatile boolean stop = false;

	// 写失败的包，重新打开串口后先发
	private Packet unsent;

	/**
	 * 线程退出
	 */
	public void requestStop() {
		stop = true;
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 线程循环
	 */
	@Override
	public void run() {
		while (!stop) {
			TryRun();
		}
	}

	/**
	 * 处理
	 */
	public void TryRun() {
		try {
			// 连接
			portId = CommPortIdentifier.getPortIdentifier(manager.port);
			// Waits up to 2000 ms for the port to become free before the open fails.
			serialPort = (SerialPort) portId.open("Serial", 2000);

			// connected
			manager.SetSessionClosed(false);

			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
			// Add event listeners
			serialPort.addEventListener(this);
			serialPort.notifyOnDataAvailable(true);

			serialPort.setSerialPortParams(manager.baud, manager.databits,
					manager.stopbit, manager.paritybit);

			// 处理
			listen();
		} catch (Exception e) {
			LoggerUtil.Instance().error(
					ExceptionUtil.Instance().GetMessage(e));
		} finally {
			// Runs after success and failure alike; closing the port and clearing the session flag
			// here lets the next pass of run start with a fresh open.
			try {
				serialPort.removeEventListener();
				serialPort.close();

				manager.SetSessionClosed(true);
				LoggerUtil.Instance().warn(
						"Serial Port Stop\t:" + manager.port);
			} catch (Exception e2) {
				LoggerUtil.Instance().error(
						ExceptionUtil.Instance().GetMessage(e2));
			}
		}
	}

	/**
	 * 处理
	 * @throws java.io.IOException 
	 */
	private void listen() throws java.io.IOException {
		int cycleNumber = 0;
		while (!stop) {
			// 发送数据
			Packet packet = unsent != null ? unsent : manager.PopSend();
			// Cleared before the write so a held packet is retried only once; it is put back below
			// only if this write fails.
			unsent = null;
			if (packet != null && !writeSerial(packet.packetBytes)) {
				// 写失败：留下此包，结束处理后重新打开串口
				unsent = packet;
				return;
			}

			// 睡眠检查
			cycleNumber++;
			// Sleeps 1 ms once every SleepCount passes. With SleepCount 1000, the loop spins 1000
			// times between naps even when the send queue is empty.
			if (cycleNumber == manager.SleepCount) {
				cycleNumber = 0;
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 向串口发送数据
	 * 
	 * @param output
	 * @return
	 */
	private boolean writeSerial(byte[] output) {
		try {
			// 消息日志
			LoggerUtil.Instance().info("serial\tsend\t" + HexToByte.byteToHex(output));

			outputStream.write(output);
			outputStream.flush();
			return true;
		} catch (java.io.IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 串口读取事件
	 */
	public void serialEvent(SerialPortEvent event) {
		int length = 0;
		switch (event.getEventType()) {
		case SerialPortEvent.BI:
		case SerialPortEvent.OE:
		case SerialPortEvent.FE:
		case SerialPortEvent.PE:
		case SerialPortEvent.CD:
		case SerialPortEvent.CTS:
		case SerialPortEvent.DSR:
		case SerialPortEvent.RI:
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			break;
		case SerialPortEvent.DATA_AVAILABLE:
			byte[] readBuffer = new byte[0];

			try {
				// read data
				InputStream rece = inputStream;
				// Reads until the stream reports nothing buffered. Each chunk is copied into a
				// fresh array of exactly the bytes read, so the shared receiveBuffer can be reused
				// by the next read.
				while (rece.available() > 0) {
					length = rece.read(receiveBuffer);
					readBuffer = new byte[length];
					System.arraycopy(receiveBuffer, 0, readBuffer, 0, length);

					Packet packet = new Packet(readBuffer);
					manager.AppendToRece(packet);

					// 消息日志
					LoggerUtil.Instance().info("serial\trece\t" + HexToByte.byteToHex(readBuffer));
				}
			} catch (IOException e) {
				LoggerUtil.Instance().error(ExceptionUtil.Instance().GetMessage(e));
			}

			break;
		}
	}
}
