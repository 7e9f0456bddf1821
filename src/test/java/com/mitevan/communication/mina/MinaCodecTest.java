/*
 * Tests framing and escaping with no network, using MINA's ProtocolCodecSession, whose encoder and
 * decoder outputs collect results in queues. MinaCodecFactory's encoder and decoder round-trip
 * text that holds the frame characters. A single decoder is shared by 60000 sessions decoded on
 * four threads. MyStream extracts frames from split reads. CompressUtil escapes forbidden bytes,
 * decodes them back, and prints a fixed sample from its main.
 */
package com.mitevan.communication.mina;

import static com.mitevan.communication.TestSupport.*;
import static org.junit.Assert.*;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.mina.codec.MinaCodecFactory;
import com.mitevan.communication.util.CompressUtil;
import com.mitevan.communication.util.MyStream;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.junit.Test;

public class MinaCodecTest {
	@Test
	public void oneByteFramingCarriesTextThatHoldsTheFrameCharacters() throws Exception {
		ProtocolCodecSession session = new ProtocolCodecSession();
		// Frame start '(' and end ')' are single bytes here.
		MinaCodecFactory factory = new MinaCodecFactory("127.0.0.1", 0, "UTF-8", false, (byte) '(', (byte) ')');
		factory.getEncoder(session).encode(session, new Packet("a(b)c"), session.getEncoderOutput());
		IoBuffer framed = (IoBuffer) session.getEncoderOutputQueue().poll();
		byte[] wire = new byte[framed.remaining()];
		framed.get(wire);
		assertEquals('(', wire[0]);
		assertEquals(')', wire[wire.length - 1]);
		// The payload between the frame bytes is read as ISO-8859-1, so each byte becomes one
		// char; it must hold no '(', which shows the one in "a(b)c" was escaped.
		assertEquals(-1, new String(wire, 1, wire.length - 2, "ISO-8859-1").indexOf('('));

		// Decoding the exact wire bytes must give back the text with its brackets.
		factory.getDecoder(session).decode(session, IoBuffer.wrap(wire), session.getDecoderOutput());
		assertEquals("a(b)c", ((Packet) session.getDecoderOutputQueue().poll()).packetString);
	}

	@Test
	public void oneDecoderJoinsTheSplitFramesOfManySessionsDecodedAtOnce() throws Exception {
		// One decoder instance serves every session, so it can join split frames only if it keeps
		// the partial frame per session.
		ProtocolDecoder decoder = new MinaCodecFactory("127.0.0.1", 0, "UTF-8", false, (byte) '(', (byte) ')').getDecoder(null);
		int joined = 0;
		// Because steps run in step-major order, each thread's 15000 sessions all hold "(ab"
		// before any gets "c)"; a partial frame kept across sessions would break the count.
		for (ProtocolCodecSession session : onFourThreads(
				s -> decoder.decode(s, IoBuffer.wrap("(ab".getBytes()), s.getDecoderOutput()),
				s -> decoder.decode(s, IoBuffer.wrap("c)".getBytes()), s.getDecoderOutput()))) {
			Packet packet = (Packet) session.getDecoderOutputQueue().poll();
			if (packet != null && packet.packetString.equals("abc")) {
				joined++;
			}
		}
		// 4 threads × 15000 sessions, each of which must yield exactly one "abc".
		assertEquals(60000, joined);
	}

	@Test
	public void myStreamJoinsSplitFramesAndDropsBytesOutsideThem() {
		// Prefix 0x7E and a two-byte suffix 0x0D 0x0A.
		MyStream bytesStream = new MyStream(new byte[] { 0x7E }, new byte[] { 0x0D, 0x0A });
		// 0x55 comes before any prefix and is dropped; 1, 2, 0x0D are held because the suffix is
		// still incomplete, so no frame yet.
		assertTrue(bytesStream.Process(new byte[] { 0x55, 0x7E, 1, 2, 0x0D }, 5).isEmpty());
		// Trace: 0x0A completes the suffix and gives {1, 2}; 0x66 is dropped; 0x7E, 3, 0x0D, 0x0A
		// give {3}; the trailing 0x77 is outside any frame.
		List<byte[]> frames = bytesStream.Process(new byte[] { 0x0A, 0x66, 0x7E, 3, 0x0D, 0x0A, 0x77 }, 7);
		assertEquals(2, frames.size());
		assertArrayEquals(new byte[] { 1, 2 }, frames.get(0));
		assertArrayEquals(new byte[] { 3 }, frames.get(1));

		MyStream oneByteStream = new MyStream((byte) '(', (byte) ')');
		// "x" is dropped and "(ab" is held; next, "c)" completes "abc", "y" and "z" are dropped,
		// and "(d)" gives "d".
		assertTrue(oneByteStream.Process("x(ab".getBytes(), 4).isEmpty());
		frames = oneByteStream.Process("c)y(d)z".getBytes(), 7);
		assertEquals(2, frames.size());
		assertEquals("abc", new String(frames.get(0)));
		assertEquals("d", new String(frames.get(1)));
	}

	@Test
	public void escapingRemovesForbiddenBytesAndRejectsAnUnendedEscape() throws Exception {
		// Byte[] rather than byte[] so that Arrays.asList gives a List<Byte> whose contains
		// matches each boxed byte.
		Byte[] forbid = { 0x7E, 0x0D, 0x0A };
		// 0x80 与 0x81 为转义字节
		byte[] data = { 0x7E, (byte) 0x80, (byte) 0x81, 0x0D, 0x0A, 0x00 };
		// The data holds every forbidden byte and both escape bytes, so the round trip only
		// succeeds if the escape bytes themselves are escaped as well.
		byte[] encoded = CompressUtil.encode(data, forbid);
		for (byte b : encoded) {
			assertFalse(Arrays.asList(forbid).contains(b));
		}
		assertArrayEquals(data, CompressUtil.decode(encoded, forbid));

		try {
			// The input ends inside an escape sequence; decode must throw rather than return.
			CompressUtil.decode(new byte[] { 1, (byte) 0x80, (byte) 0x80 }, forbid);
			fail("an escape with no end must be refused");
		} catch (Exception expected) {
		}
	}

	@Test
	public void compressUtilMainPrintsItsSampleBack() throws Exception {
		// System.out is swapped and restored in finally, so later output goes back to the console
		// even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CompressUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// split drops trailing empty strings, so a final newline does not add a line to the count.
		String[] lines = printed.toString().split("\n");
		assertEquals(22, lines.length);
		assertTrue(lines[0].startsWith("1101070037;1;report;20160101000000;123456;1000;1;101;33.440&"));
		assertTrue(lines[0].endsWith(";33.4499"));
		assertEquals(lines[0].substring(10), lines[20]);
		assertTrue(lines[1].startsWith(lines[0].length() + "\t"));
	}
}
