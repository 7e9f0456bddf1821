/*
 * Holds the settings and the two packet queues shared by callers and one NIOUDPClientThread:
 * callers queue outgoing packets with AppendToSend and take incoming ones with PopRece, while the
 * thread drains the send queue and fills the receive queue. Queue access and the session flag go
 * through this object's monitor.
 */
package com.mitevan.communication.nio.udp.client;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.util.IClientManager;
import com.mitevan.communication.util.PacketBuffer;

public class NIOUDPClientManager implements IClientManager{
	String ip;
	int port;
	String targetIp;
	int targetPort;
	String encoding;
	int buffer_size=16384;
	int Max_size=1000;
	long SelectTimeout=1;
	int SleepCount=1000;
	/**
	 * Starts true; the thread clears it once the socket is bound and sets it again when the socket
	 * closes.
	 */
	boolean sessionClosed=true;
	PacketBuffer<Packet> sendList=new PacketBuffer<Packet>();
	PacketBuffer<Packet> receList=new PacketBuffer<Packet>();
	NIOUDPClientThread thread;
	public NIOUDPClientManager(String ip, int port,String targetIp, int targetPort, String encoding, int buffer_size, int Max_size, long SelectTimeout,int SleepCount) {
		super();
		this.ip = ip;
		this.port = port;
		this.targetIp=targetIp;
		this.targetPort=targetPort;
		this.encoding = encoding;
		this.buffer_size=buffer_size;
		this.Max_size = Max_size;
		this.SelectTimeout=SelectTimeout;
		this.SleepCount=SleepCount;
	}
	public String Name(){
		return "UDP Client "+this.ip+":"+this.port+" NIO";
	}
	public synchronized boolean IsSessionClosed() {
		return this.sessionClosed;
	}
	public synchronized void SetSessionClosed(boolean value){
		this.sessionClosed=value;
	}
	public synchronized void Start(){
		if(thread==null){
			thread=new NIOUDPClientThread(this);
			thread.start();
		}
	}
	public void Stop(){
		NIOUDPClientThread thread;
		// The thread is detached under the lock but joined outside it, because the running thread
		// calls synchronized methods here and would block on a held monitor; clearing the field
		// lets a later Start build a new thread.
		synchronized(this){
			thread=this.thread;
			this.thread=null;
		}
		if(thread!=null){
			thread.requestStop();
        }
	}
	public synchronized void AppendToSend(Packet packet) {
		this.sendList.Append(packet,Max_size);
	}
	public synchronized Packet PopSend() {
		return this.sendList.Pop();
	}
	public synchronized void AppendToRece(Packet packet) {
		this.receList.Append(packet,Max_size);
    }
	public synchronized Packet PopRece() {
		return this.receList.Pop();
	}
}
