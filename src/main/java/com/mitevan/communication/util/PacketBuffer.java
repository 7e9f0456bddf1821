/*
 * A bounded FIFO queue: Append adds to the tail and trims the oldest entries beyond size, and Pop
 * removes the oldest or returns null when empty.
 */
package com.mitevan.communication.util;

import java.util.LinkedList;
import java.util.List;

public class PacketBuffer<T> {

    private List<T> buffer = new LinkedList<T>();

    public void Append(T packet, int size){
        buffer.add(packet);
        while(buffer.size() > size){
            buffer.remove(0);
        }
    }

    public T Pop(){
        T packet = null;
        if(buffer.size()>0){
            packet = buffer.remove(0);
        }
        return packet;
    }
}
