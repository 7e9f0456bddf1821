/*
 * Builds one encoder and one decoder with the same address, charset, compression and framing
 * settings, and returns those same two instances for every session. The constructor chosen sets
 * the framing: none, a single prefix and suffix byte, or prefix and suffix byte arrays. The static
 * helpers collect the distinct marker bytes that both codecs pass to CompressUtil.
 */
package com.mitevan.communication.mina.codec;

import java.util.List;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * 编码解码工厂
 */
public class MinaCodecFactory implements ProtocolCodecFactory {

    private ProtocolEncoder encoder;
    private ProtocolDecoder decoder;

    /**
     * No framing: each read becomes one packet and each message is written unframed.
     */
    public MinaCodecFactory(String ip, int port, String encoding, boolean compress) {
        this.encoder = new MinaPacketEncoder(ip, port, encoding, compress);
        this.decoder = new MinaPacketDecoder(ip, port, encoding, compress);
    }

    public MinaCodecFactory(String ip, int port, String encoding, boolean compress, byte prefix, byte suffix) {
        this.encoder = new MinaPacketEncoder(ip, port, encoding, compress, prefix, suffix);
        this.decoder = new MinaPacketDecoder(ip, port, encoding, compress, prefix, suffix);
    }

    public MinaCodecFactory(String ip, int port, String encoding, boolean compress, byte[] prefixBytes, byte[] suffixBytes) {
        this.encoder = new MinaPacketEncoder(ip, port, encoding, compress, prefixBytes, suffixBytes);
        this.decoder = new MinaPacketDecoder(ip, port, encoding, compress, prefixBytes, suffixBytes);
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession ioSession) throws Exception {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession ioSession) throws Exception {
        return decoder;
    }

    /**
     * Appends b only if no equal value is already listed, keeping first-seen order; a prefix and
     * suffix that are both 0x02 give a single entry.
     */
    public static void add_forbit_byte(byte b, List<Byte> byteList) {
        boolean exist = false;
        for (Byte bb : byteList) {
            if (bb == b) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            byteList.add(b);
        }
    }

    /**
     * Same rule byte by byte, also against bytes just added from this array: prefix {1,2} then
     * suffix {2,3} gives [1,2,3].
     */
    public static void add_forbit_bytes(byte[] bytes, List<Byte> byteList) {
        for (byte b : bytes) {
            boolean exist = false;
            for (Byte bb : byteList) {
                if (bb == b) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                byteList.add(b);
            }
        }
    }
}
