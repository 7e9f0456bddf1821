/*
 * Holds one message as text or raw bytes, plus the time the object was created; each constructor
 * fills only its own field and leaves the other null.
 */
package com.mitevan.communication.entity;

import java.util.Date;

/**
 * 完全数据包类
 */
public class Packet {
    public String packetString;//普通数据包
    public byte[] packetBytes;//字节数据包
    public Date time = new Date();//时间

    public Packet(String packetString){//报文包
        this.packetString = packetString;
    }
    public Packet(byte[] packetBytes){//字节包
        this.packetBytes = packetBytes;
    }
}
