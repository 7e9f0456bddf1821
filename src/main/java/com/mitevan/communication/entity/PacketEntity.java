package com.mitevan.communication.entity;

/**
 * 地址及内容类
 */
public class PacketEntity {
    /**
     * Plain holder: this class sets neither field, so both start as null.
     */
    public String address;//地址
    public Packet content;//内容
}
