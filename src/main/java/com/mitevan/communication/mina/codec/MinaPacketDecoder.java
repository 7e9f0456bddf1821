/*
 * Turns received bytes into Packet objects. Each call drains the whole incoming buffer. With
 * framing, the bytes go to a MyStream kept for the remote address, which returns a list of byte
 * arrays. Each array is passed through CompressUtil.decode with the marker bytes, optionally
 * decompressed, and wrapped as text or bytes. Without framing, the whole read is one packet.
 * Received byte totals are also kept per minute and per hour and logged when the period changes.
 */
package com.mitevan.communication.mina.codec;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.util.CompressUtil;
import com.mitevan.communication.util.LoggerUtil;
import com.mitevan.communication.util.MyStream;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * 数据包解码类
 */
public class MinaPacketDecoder extends CumulativeProtocolDecoder {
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
    /**
     * Distinct bytes of the prefix and suffix, built only by the framed constructors; it stays
     * null when unframed, where it is never read.
     */
    Byte[] forbid_bytes;

    /**
     * One MyStream per remote address string, because the factory gives this single decoder to
     * every session; an entry is created on the first framed read from an address and removed in
     * finishDecode.
     */
    Map<String, MyStream> streamMap = new HashMap<>();

    public MinaPacketDecoder(String ip, int port, String encoding, boolean compress){
        this.ip = ip;
        this.port = port;
        this.encoding = encoding;
        this.compress = compress;
        this.separate = false;
    }
    public MinaPacketDecoder(String ip, int port, String encoding, boolean compress, byte prefix, byte suffix){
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
    public MinaPacketDecoder(String ip, int port, String encoding, boolean compress, byte[] prefixBytes, byte[] suffixBytes){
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

    Map<String, List<Byte>> tmpByteListMap = new HashMap<>();
    @Override
    protected synchronized boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // Every remaining byte is read, so nothing stays in the cumulative buffer and the
        // library's decode loop stops after this call returns true; anything carried between reads
        // can only live in the address's MyStream.
        int remainingLength = in.remaining();
        // 拿出所有数据
        byte[] remainingBytes = new byte[remainingLength];
        for (int i = 0; i < remainingLength; i++) {
            remainingBytes[i] = in.get();
        }
        if (separate) {
            String remoteAddress = session.getRemoteAddress().toString();
            if (!streamMap.containsKey(remoteAddress)) {
                MyStream stream;
                if (separateBytes) {
                    stream = new MyStream(prefixBytes, suffixBytes);
                }
                else {
                    stream = new MyStream(prefix, suffix);
                }
                streamMap.put(remoteAddress, stream);
            }
            MyStream stream = streamMap.get(remoteAddress);
            List<byte[]> bytesList = stream.Process(remainingBytes, remainingLength);
            for (int i = 0; i < bytesList.size(); i++) {
                byte[] bytes = bytesList.get(i);
                // stream.head_count is added to each packet's wire byte count.
                process_packet(out, bytes, stream.head_count);
            }
            return true;
        }
        else {
            process_packet(out, remainingBytes, 0);
            return true;
        }
    }

    @Override
    public synchronized void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
        // Drops the address's MyStream when the session ends, so a later connection from the same
        // address starts with a fresh one.
        streamMap.remove(session.getRemoteAddress().toString());
    }

    /**
     * Receive statistics shared by all sessions: last_minute and last_hour hold the current period
     * number, info_* counts bytes after decoding and decompression, comm_* counts bytes as
     * received.
     */
    Long last_minute = null; int info_minute = 0, comm_minute = 0;
    Long last_hour = null; int info_hour = 0, comm_hour = 0;
    private void process_packet(ProtocolDecoderOutput out, byte[] bytes, int head_count) throws Exception {
        Date currentTime = new Date();
        // Whole minutes since the epoch, e.g. 125,000 ms gives 2; a value different from
        // last_minute marks a new minute.
        long curr_minute = currentTime.getTime() / (1000*60);
        // The previous minute's totals are logged only when a later packet arrives, so a minute
        // without traffic logs nothing; the counters are then reset before this packet is counted.
        if (last_minute!=null&&last_minute!=curr_minute) {
            LoggerUtil.Instance().warn(ip +":"+ port + "\t" + "rece minute" + "\t" + info_minute + "\t" + comm_minute);
        }
        if (last_minute == null || last_minute != curr_minute) {
            last_minute = curr_minute;
            info_minute = 0;
            comm_minute = 0;
        }
        long curr_hour = currentTime.getTime() / (1000*60*60);
        if (last_hour!=null&&last_hour!=curr_hour) {
            LoggerUtil.Instance().warn(ip +":"+port + "\t" + "rece hour" + "\t" + info_hour + "\t" + comm_hour);
        }
        if (last_hour == null || last_hour != curr_hour) {
            last_hour = curr_hour;
            info_hour = 0;
            comm_hour = 0;
        }
        // Wire size is the frame body before decoding plus head_count.
        comm_minute += bytes.length + head_count;
        comm_hour += bytes.length + head_count;
        // Order is the reverse of the encoder's: the marker-byte decode runs first, then
        // decompression, since the encoder compresses before it encodes.
        if (separate) {
            bytes = CompressUtil.decode(bytes, forbid_bytes);
        }
        if (compress){
            bytes = CompressUtil.decompress(bytes);
        }
        info_minute += bytes.length;
        info_hour += bytes.length;
        // 构建数据包
        Packet packet;
        // A non-null encoding turns the bytes into a string with that charset; otherwise the raw
        // bytes are passed on.
        if (encoding != null){
            packet = new Packet(new String(bytes, encoding));
        }
        else {
            packet = new Packet(bytes);
        }
        // 输出数据包
        out.write(packet);
    }
}
