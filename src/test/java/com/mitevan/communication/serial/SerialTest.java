/*
 * Tests SerialManager over a pair of pseudo-terminals linked by socat. The manager opens one end,
 * and the test reads and writes the other end as files. Bytes travel both ways. When the ports
 * vanish, a write fails and the session closes. After socat recreates the ports, the packet that
 * failed arrives first, and Stop returns in time.
 */
package com.mitevan.communication.serial;

import static com.mitevan.communication.TestSupport.*;
import static org.junit.Assert.*;

import com.mitevan.communication.entity.Packet;

import gnu.io.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * 串口经socat的虚拟串口对：DIR/ttyA 给 SerialManager，测试在 DIR/ttyB 另一端读写
 */
public class SerialTest {
	@Test
	public void bytesBothWaysOverAVirtualPortAndStopReturns() throws Exception {
		// A temporary directory holds the two links that socat creates.
		File dir = Files.createTempDirectory("serial").toFile();
		String portA = dir + "/ttyA", portB = dir + "/ttyB";
		Process socat = socat(portA, portB);
		SerialManager serial = new SerialManager(portA, 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
				SerialPort.PARITY_NONE, 16384, 1000, 1000);
		try {
			// socat creates the links asynchronously after it starts.
			until(() -> new File(portA).exists() && new File(portB).exists());
			// RXTX only opens ports it knows, and this property adds the pty path to its list.
			System.setProperty("gnu.io.rxtx.SerialPorts", portA);
			serial.Start();
			until(() -> !serial.IsSessionClosed());
			try (FileInputStream in = new FileInputStream(portB); FileOutputStream out = new FileOutputStream(portB)) {
				byte[] sent = { 0x7E, 0x00, (byte) 0xFF };
				serial.AppendToSend(new Packet(sent));
				// Reads only once all sent bytes are available, so one read gets them all.
				until(() -> in.available() >= sent.length);
				byte[] read = new byte[in.available()];
				in.read(read);
				assertArrayEquals(sent, read);

				byte[] written = { 0x01, 0x0A, (byte) 0x80 };
				out.write(written);
				ByteArrayOutputStream received = new ByteArrayOutputStream();
				// The manager may deliver the bytes in several packets, so they are collected
				// until all three have arrived.
				until(() -> {
					Packet packet = serial.PopRece();
					if (packet != null) {
						received.write(packet.packetBytes);
					}
					return received.size() >= written.length;
				});
				assertArrayEquals(written, received.toByteArray());
			}

			// 端口消失后写失败：重新打开端口，先发写失败的包
			socat.destroy();
			socat.waitFor(5, TimeUnit.SECONDS);
			byte[] resent = { 0x02, 0x03 };
			serial.AppendToSend(new Packet(resent));
			until(serial::IsSessionClosed);
			// socat is restarted with the same paths; the test expects the manager to reopen the
			// port and send the packet whose write failed.
			socat = socat(portA, portB);
			until(() -> new File(portA).exists() && new File(portB).exists());
			try (FileInputStream in = new FileInputStream(portB)) {
				until(() -> in.available() >= resent.length);
				byte[] read = new byte[in.available()];
				in.read(read);
				assertArrayEquals(resent, read);
			}
			returnsInTime(serial::Stop);
			assertTrue(serial.IsSessionClosed());
		} finally {
			returnsInTime(serial::Stop);
			// socat may already have exited; destroy and waitFor still end within 5 s.
			socat.destroy();
			socat.waitFor(5, TimeUnit.SECONDS);
			dir.delete();
		}
	}

	static Process socat(String portA, String portB) throws Exception {
		// raw,echo=0 turns off line processing and echo so bytes pass unchanged; inheritIO shows
		// socat's own errors.
		return new ProcessBuilder("socat", "pty,raw,echo=0,link=" + portA, "pty,raw,echo=0,link=" + portB).inheritIO().start();
	}
}
