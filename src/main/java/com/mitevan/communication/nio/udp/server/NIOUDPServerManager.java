/*
 * Holds the settings, client tables and packet queues shared between callers and one
 * NIOUDPServerThread. The thread reports each received datagram through AppendToRece, which
 * records the sender under its toString form along with a first-contact time, and takes outgoing
 * packets from PopSend, which turns the caller's address string back into a SocketAddress. Callers
 * queue replies with AppendToSend using the same string, list known senders with GetClientAddresss
 * and read incoming packets with PopRece. All shared state is guarded by this object's monitor.
 */
package com.mitevan.communication.nio.udp.server;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.entity.PacketEntity;
import com.mitevan.communication.entity.UDPSendEntity;
import com.mitevan.communication.util.IServerManager;
import com.mitevan.communication.util.PacketBuffer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NIOUDPServerManager implements IServerManager {
	String ip;
	int port;
	String encoding;
	int buffer_size=16384;
	int Max_size=1000;
	long SelectTimeout=1;
	int SleepCount=1000;
	/**
	 * Keyed by the sender's toString form; holds the time each sender was first seen, and its keys
	 * are what GetClientAddresss returns.
	 */
	Map<String,Date> connectDateMap=new HashMap<String,Date>();
	/**
	 * Maps the same address strings to the SocketAddress objects needed to send; entries are only
	 * added here, never removed.
	 */
	Map<String,SocketAddress> socketMap=new HashMap<String,SocketAddress>();
	PacketBuffer<PacketEntity> sendList=new PacketBuffer<PacketEntity>();
	PacketBuffer<PacketEntity> receList=new PacketBuffer<PacketEntity>();
	NIOUDPServerThread thread;
	/**
	 * When true, PopSend may send to an address string that has never sent anything, building the
	 * SocketAddress from the string itself.
	 */
	boolean allowJustSend=false;
	public NIOUDPServerManager(String ip, int port,String encoding, int buffer_size, int Max_size, long SelectTimeout,int SleepCount) {
		super();
		this.ip = ip;
		this.port = port;
		this.encoding = encoding;
		this.buffer_size=buffer_size;
		this.Max_size = Max_size;
		this.SelectTimeout=SelectTimeout;
		this.SleepCount=SleepCount;
	}
	public String Name(){
		return "UDP Server "+this.ip+":"+this.port+" NIO";
	}
	public synchronized void Start(){
		if(thread==null){
			thread=new NIOUDPServerThread(this);
			thread.start();
		}
	}
	public void Stop(){
		NIOUDPServerThread thread;
		synchronized(this){
			thread=this.thread;
			this.thread=null;
		}
		if(thread!=null){
			thread.requestStop();
		}
	}
	public synchronized String[] GetClientAddresss(){
		 return this.connectDateMap.keySet().toArray(new String[0]);
	}
	public synchronized void AllowJustSend_UDP(boolean allow){
		this.allowJustSend=allow;
	}
	public synchronized Date GetConnectTime(String clientAddress){
		if(this.connectDateMap.containsKey(clientAddress)){
			return this.connectDateMap.get(clientAddress);
		}
		return null;
	}
	public synchronized void SetConnectTime(String clientAddress,Date date){
		if(this.connectDateMap.containsKey(clientAddress)){
			this.connectDateMap.remove(clientAddress);
		}
		// A null date only removes the entry, which drops the client from GetClientAddresss.
		if(date!=null){
			this.connectDateMap.put(clientAddress, date);
		}
	}
	public synchronized void AddSocket(SocketAddress sa){
		String clientAddress = sa.toString();
		if(!this.socketMap.containsKey(clientAddress)){
			this.socketMap.put(clientAddress, sa);
		}
	}
	public synchronized void AppendToSend(String clientAddress,Packet packet) {
		PacketEntity entity=new PacketEntity();
		entity.address=clientAddress;
		entity.content=packet;
		this.sendList.Append(entity,Max_size);
	}
	public synchronized UDPSendEntity PopSend() {
		PacketEntity entity=this.sendList.Pop();
		if(entity!=null){
			if(this.allowJustSend){
				if(!this.socketMap.containsKey(entity.address)){
					// address has the form "/host:port"
					int index = entity.address.lastIndexOf(':');
					String remote_ip = entity.address.substring(1, index);
					int remote_port = Integer.parseInt(entity.address.substring(index + 1));
					this.socketMap.put(entity.address, new InetSocketAddress(remote_ip , remote_port)); 
				}
			}
			UDPSendEntity result=new UDPSendEntity();
			result.address=this.socketMap.get(entity.address); 
			if(result.address==null){
				//未收到过该地址的包且不允许只发送时丢弃
				return null;
			}
			result.content=entity.content;
			return result;
		}
		return null;
	}
	public synchronized void AppendToRece(SocketAddress sa,Packet packet) {
		String clientAddress = sa.toString();
		if(!this.socketMap.containsKey(clientAddress)){
			this.socketMap.put(clientAddress, sa);
		}
		// Only the first datagram from an address sets its time; later ones leave it unchanged.
		if(!this.connectDateMap.containsKey(clientAddress)){
			this.SetConnectTime(clientAddress, new Date());
		}
		PacketEntity entity=new PacketEntity();
		entity.address=clientAddress;
		entity.content=packet;
		this.receList.Append(entity,Max_size);
    }
	public synchronized PacketEntity PopRece() {
		return this.receList.Pop();
	}
}
