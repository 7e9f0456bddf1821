/*
 * Turns outgoing Packet objects into byte buffers. It takes the text encoded with the charset, or
 * the raw bytes. It optionally compresses them, and when framing is on it passes them through
 * CompressUtil.encode with the marker bytes and wraps them in the prefix and suffix. Per-minute
 * and per-hour send totals are kept as in the decoder and logged when the period changes. One
 * instance serves every session built from the factory.
 */
package com.mitevan.communication.mina.codec;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.util.CompressUtil;
import com.mitevan.communication.util.LoggerUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * 数据包编码类
 */
public class MinaPacketEncoder implements ProtocolEncoder {
    String ip;
    int port;
    String encoding;
    boolean compress = false;
    boolean separate = false;
    boolean separateBytes = false;
    byte prefix;
    byte suffix;
    byte[] prefixBytes;
    byte[] suffixBytes;
    Byte[] forbid_bytes;

    public MinaPacketEncoder(String ip, int port, String encoding, boolean compress){
        this.ip = ip;
        this.port = port;
        this.encoding = encoding;
        this.compress = compress;
        this.separate = false;
    }
    public MinaPacketEncoder(String ip, int port, String encoding, boolean compress, byte prefix, byte suffix){
        this.ip = ip;
        this.port = port;
        this.encoding = encoding;
        this.compress = compress;
        this.separate = true;
        this.separateBytes = false;
        this.prefix = prefix;
        this.suffix = suffix;
        List<Byte> byteList = new ArrayList<>();
        MinaCodecFactory.add_forbit_byte(this.prefix, byteList);
        MinaCodecFactory.add_forbit_byte(this.suffix, byteList);
        this.forbid_bytes = byteList.toArray(new Byte[0]);
    }
    public MinaPacketEncoder(String ip, int port, String encoding, boolean compress, byte[] prefixBytes, byte[] suffixBytes){
        this.ip = ip;
        this.port = port;
        this.encoding = encoding;
        this.compress = compress;
        this.separate = true;
        this.separateBytes = true;
        this.prefixBytes = prefixBytes;
        this.suffixBytes = suffixBytes;
        List<Byte> byteList = new ArrayList<>();
        MinaCodecFactory.add_forbit_bytes(this.prefixBytes, byteList);
        MinaCodecFactory.add_forbit_bytes(this.suffixBytes, byteList);
        this.forbid_bytes = byteList.toArray(new Byte[0]);
    }

    /**
     * Send statistics: info_* counts payload bytes before compression, comm_* the bytes written
     * including markers.
     */
    Long last_minute = null; int info_minute = 0, comm_minute = 0;
    Long last_hour = null; int info_hour = 0, comm_hour = 0;
    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        Date currentTime = new Date();
        long curr_minute = currentTime.getTime() / (1000*60);
        // The previous minute's totals are logged only on the first send in a new minute, then
        // reset.
        if (last_minute!=null&&last_minute!=curr_minute) {
            LoggerUtil.Instance().warn(ip +":"+port + "\t" + "send minute" + "\t" + info_minute + "\t" + comm_minute);
        }
        if (last_minute == null || last_minute != curr_minute) {
            last_minute = curr_minute;
            info_minute = 0;
            comm_minute = 0;
        }
        long curr_hour = currentTime.getTime() / (1000*60*60);
        if (last_hour!=null&&last_hour!=curr_hour) {
            LoggerUtil.Instance().warn(ip +":"+port  + "\t" + "send hour" + "\t" + info_hour + "\t" + comm_hour);
        }
        if (last_hour == null || last_hour != curr_hour) {
            last_hour = curr_hour;
            info_hour = 0;
            comm_hour = 0;
        }
        // The message must be a Packet; with an encoding set, packetString is used and packetBytes
        // ignored, and without one packetBytes is sent as is.
        Packet request = (Packet) message;
        byte[] content_bytes;
        if (encoding != null) {
            content_bytes = request.packetString.getBytes(encoding);
        }
        else {
            content_bytes = request.packetBytes;
        }
        info_minute += content_bytes.length;
        info_hour += content_bytes.length;
        // Compression comes before the marker-byte encode; the decoder undoes the two steps in
        // reverse order.
        if (compress){
            content_bytes = CompressUtil.compress(content_bytes);
        }
        if (separate){
            content_bytes = CompressUtil.encode(content_bytes, forbid_bytes);
        }
        IoBuffer buffer;
        int comm_length;
        // Frame size is the marker lengths plus the body: a 10-byte body gives 12 with one-byte
        // markers, and 14 with two-byte prefix and suffix arrays.
        if (separate) {
            if (separateBytes) {
                comm_length = prefixBytes.length + content_bytes.length + suffixBytes.length;
                buffer = IoBuffer.allocate(comm_length, false);
                buffer.put(prefixBytes);
                buffer.put(content_bytes);
                buffer.put(suffixBytes);
            }
            else {
                comm_length = 1 + content_bytes.length + 1;
                buffer = IoBuffer.allocate(comm_length, false);
                buffer.put(prefix);
                buffer.put(content_bytes);
                buffer.put(suffix);
            }
        }
        else {
            comm_length = content_bytes.length;
            buffer = IoBuffer.allocate(comm_length, false);
            buffer.put(content_bytes);
        }
        // flip sets the limit to the bytes written and rewinds the position to 0, so the whole
        // frame is sent.
        buffer.flip();
        out.write(buffer);
        // Wire totals grow by the full framed length after the write.
        comm_minute += comm_length;
        comm_hour += comm_length;
    }

    /**
     * Nothing to release; the encoder keeps no per-session state.
     */
    @Override
    public void dispose(IoSession session) throws Exception {

    }
}
