/*
 * Pairs a socket address with a Packet for a UDP send.
 */
package com.mitevan.communication.entity;

import java.net.SocketAddress;

/**
 * udp发送地址及内容类
 */
public class UDPSendEntity {
    public SocketAddress address;//地址
    public Packet content;//内容
}
