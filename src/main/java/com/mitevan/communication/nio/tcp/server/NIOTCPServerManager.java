/*
 * Holds the settings, the per-client state and the packet queues of one TCP server, and owns the
 * NIOTCPServerThread that accepts and serves clients. Clients are identified everywhere by the
 * string form of their remote socket address, which the worker uses as the key for connect times,
 * send queues and received packets. Application threads queue outgoing packets per address with
 * AppendToSend and take incoming ones with PopRece, while the worker calls PopSend, AppendToRece
 * and SetConnectTime. Every method that touches shared state is synchronized on this manager,
 * which is the only coordination between application threads and the worker.
 */
package com.mitevan.communication.nio.tcp.server;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.entity.PacketEntity;
import com.mitevan.communication.util.IServerManager;
import com.mitevan.communication.util.PacketBuffer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NIOTCPServerManager implements IServerManager{

    //*********************************************************acceptable server protocol parameters declare
    String ip;
    int port;
    /**
     * A null encoding means raw byte mode; any other value names the charset used to decode reads
     * and encode sends.
     */
    String encoding;
    //optional parameters
    int buffer_size = 16384;
    /**
     * Passed as the second argument to PacketBuffer.Append for every send queue and for the
     * receive queue.
     */
    int Max_size = 1000;
    /**
     * Milliseconds each selector.select in the worker may block.
     */
    long SelectTimeout = 1L;
    /**
     * Number of select rounds after which the worker pauses for 1 ms.
     */
    int SleepCount = 1000;
    //split sticky packets
    boolean Separate = false;
    /**
     * Used only when Separate is true, which only the second constructor sets.
     */
    String Separator_begin = "(";
    String Separator_end = ")";
    //*********************************************************acceptable server protocol parameters declare


    //*******************************************************PoroCollect****************************************************************
    Map<String, Date> connectDateMap = new HashMap<String, Date>();
    /**
     * Both maps are keyed by the remote address string; connectDateMap holds an entry only while
     * the worker considers the client connected, and send queues are created on the first
     * AppendToSend for an address.
     */
    Map<String, PacketBuffer<Packet>> sendListMap = new HashMap<String, PacketBuffer<Packet>>();
    //*******************************************************PoroCollect****************************************************************


    @Override
    public String Name() {
        return "TCP Server " + ip + ":" + port + " NIO";
    }


    /*******************************************************以下是各种构造方法******************************************************************/
    /*******************************************************以下是各种构造方法******************************************************************/
    public NIOTCPServerManager(String ip, int port, String encoding, int buffer_size, int Max_size, long SelectTimeout, int SleepCount) {
        this.ip = ip;
        this.port = port;
        this.encoding = encoding;
        this.buffer_size = buffer_size;
        this.Max_size = Max_size;
        this.SelectTimeout = SelectTimeout;
        this.SleepCount = SleepCount;
    }

    /**
     * Same as the first constructor, but also switches on separator framing.
     */
    public NIOTCPServerManager(String ip, int port, String encoding, int buffer_size, int Max_size, long SelectTimeout, int SleepCount, String Separator_begin, String Separator_end) {
        this.ip = ip;
        this.port = port;
        this.encoding = encoding;
        this.buffer_size = buffer_size;
        this.Max_size = Max_size;
        this.SelectTimeout = SelectTimeout;
        this.SleepCount = SleepCount;
        this.Separate = true;
        this.Separator_begin = Separator_begin;
        this.Separator_end = Separator_end;
    }
    /*******************************************************以上是各种构造方法******************************************************************/
    /*******************************************************以上是各种构造方法******************************************************************/


    //*********************************************************Start/Stop********************************************************
    //*********************************************************Start/Stop********************************************************
    NIOTCPServerThread thread;

    /**
     * Creates a worker only when none exists; repeated calls while running do nothing.
     */
    @Override
    public synchronized void Start(){
        if(thread == null){
            thread = new NIOTCPServerThread(this);
            thread.start();
        }
    }

    /**
     * The thread reference is taken under the lock, but the join inside requestStop runs outside
     * it, because the worker needs this lock for SetConnectTime, PopSend and AppendToRece.
     */
    @Override
    public void Stop(){
        NIOTCPServerThread thread;
        synchronized (this) {
            thread = this.thread;
            this.thread = null;
        }
        if(thread != null){
            thread.requestStop();
        }
    }
    //*********************************************************Start/Stop********************************************************
    //*********************************************************Start/Stop********************************************************


    //*********************************************************AllowJustSend********************************************************
    //*********************************************************AllowJustSend********************************************************
    @Override
    public synchronized void AllowJustSend_UDP(boolean allow) {
        //这里不实现就是实现空
    }
    //*********************************************************AllowJustSend********************************************************
    //*********************************************************AllowJustSend********************************************************


    //*********************************************************ConnectTime********************************************************
    //*********************************************************ConnectTime********************************************************
    @Override
    public synchronized String[] GetClientAddresss(){
        //必须去除 connectDateMap 直接的引用联系
        return connectDateMap.keySet().toArray(new String[0]);
    }

    /**
     * Returns null for an address that is not connected or was never seen.
     */
    @Override
    public synchronized Date GetConnectTime(String clientAddress) {
        if (connectDateMap.containsKey(clientAddress))
        {
            return connectDateMap.get(clientAddress);
        }
        else
        {
            return null;
        }
    }

    /**
     * A null date removes the client's entry and any other date replaces it; the worker passes the
     * current time on accept and null when a client is closed.
     */
    public synchronized void SetConnectTime(String clientAddress, Date date) {
        if (connectDateMap.containsKey(clientAddress))
        {
            connectDateMap.remove(clientAddress);
        }
        if (date != null)
        {
            connectDateMap.put(clientAddress, date);
        }
    }
    //*********************************************************ConnectTime********************************************************
    //*********************************************************ConnectTime********************************************************


    //*********************************************************Send********************************************************
    //*********************************************************Send********************************************************
    @Override
    public synchronized void AppendToSend(String clientAddress, Packet packet) {
        // The address must be exactly the remote-address string the worker uses, as returned by
        // GetClientAddresss; a queue under any other key is never drained.
        if(!sendListMap.containsKey(clientAddress)){
            sendListMap.put(clientAddress, new PacketBuffer<Packet>());
        }

        sendListMap.get(clientAddress).Append(packet, this.Max_size);
    }

    /**
     * Returns null when no queue exists for the address, which the worker treats as nothing to
     * send.
     */
    public synchronized Packet PopSend(String clientAddress){
        if(!sendListMap.containsKey(clientAddress)){
            return null;
        }

        PacketBuffer<Packet> sendList = sendListMap.get(clientAddress);
        return sendList.Pop();
    }
    //*********************************************************Send********************************************************
    //*********************************************************Send********************************************************


    //*********************************************************Rece********************************************************
    //*********************************************************Rece********************************************************
    PacketBuffer<PacketEntity> receList = new PacketBuffer<PacketEntity>();
    /**
     * Tags each packet with its sender's address; all clients share this one receive queue in
     * arrival order.
     */
    public synchronized void AppendToRece(String clientAddress, Packet packet){
        PacketEntity entity = new PacketEntity();
        entity.address = clientAddress;
        entity.content = packet;
        receList.Append(entity, Max_size);
    }

    @Override
    public synchronized PacketEntity PopRece(){
        return receList.Pop();
    }
    //*********************************************************Rece********************************************************
    //*********************************************************Rece********************************************************
}
