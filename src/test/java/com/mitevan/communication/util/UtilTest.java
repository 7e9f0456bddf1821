/*
 * Tests the utilities: hex text to and from bytes, with and without spaces; the checksum setVerify
 * writes into a frame; PacketBuffer dropping the oldest item past its size; and LoggerUtil using a
 * manager's own logger ahead of the shared one.
 */
package com.mitevan.communication.util;

import static com.mitevan.communication.TestSupport.recorder;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UtilTest {
	@Test
	public void hexTextAndBytesBothWaysAndTheChecksum() {
		byte[] bytes = { 0x7E, 0x0D, (byte) 0xFF };
		assertArrayEquals(bytes, HexToByte.hexToByte("7E0DFF"));
		// The true flag accepts the spaced form, and byteToHex with true produces it.
		assertArrayEquals(bytes, HexToByte.hexToByte("7E 0D FF", true));
		assertEquals("7E0DFF", HexToByte.byteToHex(bytes));
		assertEquals("7E 0D FF", HexToByte.byteToHex(bytes, true));

		// 自第3字节至倒数第3字节求和：0xFF + 0xFF + 0x03 = 0x0201，低字节在前
		byte[] frame = { (byte) 0xAA, (byte) 0xBB, (byte) 0xFF, (byte) 0xFF, 0x03, 0, 0 };
		// Only the last two bytes change: the sum 0x0201 is written as 0x01 then 0x02.
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB, (byte) 0xFF, (byte) 0xFF, 0x03, 0x01, 0x02 },
				HexToByte.setVerify(frame));
	}

	@Test
	public void packetBufferDropsTheOldestPastItsSize() {
		// Append takes the item and a size; the third Append at size 2 drops 1, Pop returns the
		// oldest first, and an empty buffer returns null.
		PacketBuffer<Integer> buffer = new PacketBuffer<>();
		buffer.Append(1, 2);
		buffer.Append(2, 2);
		buffer.Append(3, 2);
		assertEquals(Integer.valueOf(2), buffer.Pop());
		assertEquals(Integer.valueOf(3), buffer.Pop());
		assertNull(buffer.Pop());
	}

	@Test
	public void aManagersOwnLoggerComesBeforeTheSharedOne() {
		List<String> own = Collections.synchronizedList(new ArrayList<>());
		List<String> shared = Collections.synchronizedList(new ArrayList<>());
		LoggerUtil.Instance().SetLogger(recorder(ILogger.class, shared));
		try {
			// A line with a logger of its own goes only to that logger; with null it falls back to
			// the shared one.
			LoggerUtil.Instance().info(recorder(ILogger.class, own), "mine");
			LoggerUtil.Instance().error(null, "nobody's");
			assertEquals(Collections.singletonList("info mine"), own);
			assertTrue(shared.contains("error nobody's"));
			assertFalse(shared.contains("info mine"));
		} finally {
			LoggerUtil.Instance().SetLogger(null);
		}
	}
}
