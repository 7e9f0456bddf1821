/*
 * Runs a MINA datagram acceptor on one local ip:port and lets callers exchange packets with any
 * number of peers, each keyed by the string form of its socket address. UDPServerIoHandler fills
 * socketMap and connectDateMap as sessions open and close, and feeds incoming packets through
 * AppendToRece. Callers read those packets with PopRece as address-tagged PacketEntity objects and
 * reply with AppendToSend. Start must have succeeded before sending, since sends go through
 * sessions the acceptor created. With allowJustSend set, AppendToSend can also open a session to a
 * peer that has not sent anything yet.
 */
package com.mitevan.communication.mina.udp.server;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.entity.PacketEntity;
import com.mitevan.communication.entity.UDPSendEntity;
import com.mitevan.communication.mina.codec.MinaCodecFactory;
import com.mitevan.communication.util.ExceptionUtil;
import com.mitevan.communication.util.IHandlerManager;
import com.mitevan.communication.util.ILogger;
import com.mitevan.communication.util.IServerManager;
import com.mitevan.communication.util.LoggerUtil;
import com.mitevan.communication.util.PacketBuffer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;

/**
 * MINA 方式的UDP 服务器端
 */
public class UDPServerManager implements IServerManager{
	
	String ip;
	int port;
	String encoding;
	
	boolean compress = false;
	
    /**
     * 接收缓存最大数
     */
	int Max_size = 1000;
	
	UDPServerIoHandler handler;
	NioDatagramAcceptor acceptor;
	IHandlerManager handlerManager;
	ILogger logger;
	
	/**
	 * Maps each address string to its open time; this plain HashMap is touched only inside this
	 * class's synchronized methods.
	 */
	Map<String,Date> connectDateMap = new HashMap<String,Date>();
	/**
	 * Wrapped as a synchronized map because the handler reads and writes it directly from I/O
	 * threads without taking the manager's lock.
	 */
	Map<String,IoSession> socketMap = Collections.synchronizedMap(new HashMap<String,IoSession>());
	PacketBuffer<PacketEntity> receList = new PacketBuffer<PacketEntity>();
	
	/**
	 * When true, AppendToSend may create a session for an address that has no entry in socketMap.
	 */
	boolean allowJustSend = false;
	
	public UDPServerManager(String ip, int port, String encoding, int Max_size){
		this.ip = ip;
		this.port = port;
		this.encoding = encoding;
		this.Max_size = Max_size;
		handler = new UDPServerIoHandler(this);
	}

	public UDPServerManager(String ip, int port, String encoding, boolean compress, int Max_size){
		this.ip = ip;
		this.port = port;
		this.encoding = encoding;
		
		this.compress = compress;
		this.Max_size = Max_size;
		
		handler = new UDPServerIoHandler(this);
	}

	public void setHandlerManager(IHandlerManager handlerManager)
	{
		this.handlerManager = handlerManager;
	}

	public void setLogger(ILogger logger)
	{
		this.logger = logger;
	}

	public String Name()
	{
		return "UDP Server " + ip + ":" + port + " MINA";
	}

	/*
	 * 开启服务器，可以反复开启
	 */
	public synchronized void Start()
	{
		if (acceptor == null)
		{
			NioDatagramAcceptor acceptorInner = new NioDatagramAcceptor();
			try {
				
				ProtocolCodecFactory factory = new MinaCodecFactory(ip, port, encoding, compress);
				acceptorInner.getFilterChain().addLast("protocol",
						new ProtocolCodecFilter(factory));
				acceptorInner.setHandler(handler);
				
				DatagramSessionConfig dcfg = acceptorInner.getSessionConfig();
				// Address reuse lets a restarted server bind the same port again.
				dcfg.setReuseAddress(true);
				
				acceptorInner.bind(new InetSocketAddress(ip, port));				
				acceptor = acceptorInner;
				LoggerUtil.Instance().warn(logger, Name() +"\tStart");
			} catch (IOException e) {
				LoggerUtil.Instance().error(logger, ExceptionUtil.Instance().GetMessage(e));
				acceptorInner.dispose();
				throw new UncheckedIOException(e);
			}
		}
	}
	
	/*
	 *关闭服务器，关闭后才能再次Start 一个新服务器
	 */  
	public synchronized void Stop()
	{
		if (acceptor != null)
		{
			// Unbinding releases the port and dispose releases the acceptor; clearing the field
			// lets Start build a new one.
			acceptor.unbind();
			acceptor.dispose();
			acceptor = null;
		}
	}
	
	public synchronized void AllowJustSend_UDP(boolean allow){
		allowJustSend = allow;
	}
	
	/**
	 * 获取所有与服务端连接的客户端地址
	 */
	public synchronized String[] GetClientAddresss()
	{
		// Only addresses with a recorded open time are listed; a peer stored in socketMap only
		// through AppendToRece does not appear here.
		return connectDateMap.keySet().toArray(new String[0]);	
	}

	public synchronized Date GetConnectTime(String clientAddress)
	{
		if (connectDateMap.containsKey(clientAddress))
		{
			return connectDateMap.get(clientAddress);
		}
		
		return null;
	}
	
	public synchronized void SetConnectTime(String clientAddress, Date date)
	{
		// Removing first and putting only non-null dates means a null date forgets the address and
		// any other date replaces the old one.
		if (connectDateMap.containsKey(clientAddress))
		{
			connectDateMap.remove(clientAddress);
		}
		if (date != null)
		{
			connectDateMap.put(clientAddress,date);
		}
	}
	
	/*
	 * 发送包到指定客户端
	 * @param clientAddress	客户端地址
	 * @param packet 数据包
	 */
	public synchronized void AppendToSend(String clientAddress, Packet packet)
	{
		if (allowJustSend){
			if (socketMap.containsKey(clientAddress) == false){
				// 地址格式为 "/ip:port"，去掉开头的 '/' 后拆分
				int index = clientAddress.lastIndexOf(':');
				// For "/host:9000", index is 5, which gives the host "host" and the port 9000;
				// because the split is at the last colon, any earlier colons stay in the host
				// part.
				String remote_ip = clientAddress.substring(1, index);
				int remote_port = Integer.parseInt(clientAddress.substring(index + 1));
				// The returned session is not used directly; the write below looks it up in
				// socketMap, which the handler's sessionOpened fills.
				acceptor.newSession(new InetSocketAddress(remote_ip, remote_port), new InetSocketAddress( ip, port));
			}
		}
		
		// If no session is stored for the address, the packet is dropped without an error.
		IoSession session = socketMap.get(clientAddress);
		if (session != null){
			session.write(packet);	
		}
	}
	
	/**
     * 未使用，始终返回 null
     * @return
     */
	public synchronized UDPSendEntity PopSend(){
		return null;
	}
	
    /*
     * 将收到的包保存到接收队列中
     * @param session	客户端会话
     * @param packet 接收到的包
     */
	public synchronized void AppendToRece(IoSession session, Packet packet){
		// Uses the same toString key as the handler, so received and opened sessions share one
		// entry per peer.
		String clientAddress = session.getRemoteAddress().toString();
		if (socketMap.containsKey(clientAddress) == false){
			socketMap.put(clientAddress, session);
		}
		
		PacketEntity entity = new PacketEntity();
		entity.address = clientAddress;
		entity.content = packet;
		// Each entry carries its sender's address so a PopRece caller can reply with AppendToSend;
		// Max_size is passed as the queue limit.
		receList.Append(entity, Max_size);
	}
	
	
	/*
	 * 弹出一个接收的数据包，被接口调用
	 * @return
	 */
	public synchronized PacketEntity PopRece()
	{
		return receList.Pop();
	}
}
