/*
 * Holds the settings, session flag and the two packet queues of one TCP client connection, and
 * owns the NIOTCPClientThread that does the socket work. Application threads call AppendToSend and
 * PopRece, while the worker calls PopSend, AppendToRece and SetSessionClosed. Every method that
 * touches the queues, the session flag or the thread reference is synchronized on this manager, so
 * the manager's lock is the only coordination between application threads and the worker. The
 * queues belong to the manager rather than to the worker, so packets survive the worker's
 * reconnects and a later Start.
 */
package com.mitevan.communication.nio.tcp.client;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.util.IClientManager;
import com.mitevan.communication.util.PacketBuffer;

public class NIOTCPClientManager implements IClientManager{

    //*********************************************************acceptable server protocol parameters declare
    String ip;
    int port;
    /**
     * A null encoding puts the worker in raw byte mode; any other value names the charset used to
     * decode received bytes and encode outgoing strings.
     */
    String encoding;
    //optional parameters
    int buffer_size = 16384;
    /**
     * Passed as the second argument to PacketBuffer.Append for both the send queue and the receive
     * queue.
     */
    int Max_size = 1000;
    /**
     * Milliseconds that each selector.select call in the worker may block waiting for socket
     * events.
     */
    long SelectTimeout = 1L;
    /**
     * Number of select rounds after which the worker pauses for 1 ms; with the default 1000, the
     * counter reaches 1000, resets to 0 and the thread sleeps once.
     */
    int SleepCount = 1000;
    //split sticky packets
    boolean Separate = false;
    /**
     * Separator_begin and Separator_end are used only when Separate is true, which only the second
     * constructor sets; in string mode, outgoing text is wrapped in them and incoming text is
     * split at them.
     */
    String Separator_begin = "(";
    String Separator_end = ")";
    //*********************************************************acceptable server protocol parameters declare

    /*******************************************************Session IsClosed******************************************************/
    /*******************************************************Session IsClosed******************************************************/
    boolean sessionClosed = true;
    /**
     * Starts true; the worker sets it to false as soon as the connect has been started, before the
     * connection completes, and back to true when it tears the socket down.
     */
    @Override
    public synchronized boolean IsSessionClosed()
    {
        return sessionClosed;
    }
    @Override
    public synchronized void SetSessionClosed(boolean value)
    {
        sessionClosed = value;
    }
    /*******************************************************Session IsClosed******************************************************/
    /*******************************************************Session IsClosed******************************************************/


    @Override
    public String Name() {
        return "TCP Client " + ip + ":" + port + " NIO";
    }


    /*******************************************************以下是各种构造方法******************************************************************/
    /*******************************************************以下是各种构造方法******************************************************************/
    public NIOTCPClientManager(String ip, int port, String encoding, int buffer_size, int Max_size, long SelectTimeout, int SleepCount) {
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
    public NIOTCPClientManager(String ip, int port, String encoding, int buffer_size, int Max_size, long SelectTimeout, int SleepCount, String Separator_begin, String Separator_end) {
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


    NIOTCPClientThread thread;


    /**
     * Creates a worker only when none exists, so repeated calls while running do nothing; after
     * Stop clears the field, a new worker with a fresh connection is created.
     */
    @Override
    public synchronized void Start() {
        if(thread == null){
            thread = new NIOTCPClientThread(this);
            thread.start();
        }
    }

    /**
     * The reference is taken and cleared under the lock, but the join inside requestStop runs
     * outside it; the worker needs this lock for SetSessionClosed, PopSend and AppendToRece, so
     * waiting while holding it could block the worker forever.
     */
    @Override
    public void Stop() {
        NIOTCPClientThread thread;
        synchronized (this) {
            thread = this.thread;
            this.thread = null;
        }
        if(thread != null){
            thread.requestStop();
        }
    }


    /*******************************************************Send******************************************************/
    /*******************************************************Send******************************************************/
    PacketBuffer<Packet> sendList = new PacketBuffer<Packet>();
    /**
     * Called by application threads; the worker drains the queue through PopSend when the socket
     * is writable, one packet at a time.
     */
    @Override
    public synchronized void AppendToSend(Packet packet) {
        this.sendList.Append(packet, Max_size);
    }

    /**
     * The worker treats a null result as nothing to send.
     */
    public synchronized Packet PopSend(){
        return this.sendList.Pop();
    }
    /*******************************************************Send******************************************************/
    /*******************************************************Send******************************************************/


    /*******************************************************Rece******************************************************/
    /*******************************************************Rece******************************************************/
    PacketBuffer<Packet> receList = new PacketBuffer<Packet>();
    /**
     * Called only by the worker thread; applications take the packets back out with PopRece.
     */
    public synchronized void AppendToRece(Packet packet) {
        receList.Append(packet, Max_size);
    }

    @Override
    public synchronized Packet PopRece() {
        return receList.Pop();
    }
	/*******************************************************Rece******************************************************/
	/*******************************************************Rece******************************************************/

}
