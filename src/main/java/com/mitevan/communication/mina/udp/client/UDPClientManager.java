/*
 * Owns one MINA datagram connection from a fixed local ip:port to a single target, plus a bounded
 * queue of packets received on it. Start builds a connector with the shared codec and the
 * UDPClientIoHandler and stores the session. Stop closes and disposes both so Start can run again,
 * and AppendToSend starts on demand before writing. The handler calls back into AppendToRece and
 * SetSessionClosed, and callers drain received packets with PopRece. Start, Stop, the send and
 * queue methods and the flag accessors all synchronize on the manager, so they are serialized
 * across threads.
 */
package com.mitevan.communication.mina.udp.client;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.mina.codec.MinaCodecFactory;
import com.mitevan.communication.util.ExceptionUtil;
import com.mitevan.communication.util.IClientManager;
import com.mitevan.communication.util.IHandlerManager;
import com.mitevan.communication.util.ILogger;
import com.mitevan.communication.util.LoggerUtil;
import com.mitevan.communication.util.PacketBuffer;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;

/**
 * MINA 方式的UDP 客户端
 */
public class UDPClientManager implements IClientManager{
	/**
	 * 本机地址
	 */
	String ip;

	/**
	 * 本机端口
	 */
	int port;
	/**
	 * 目标地址
	 */
	String targetIp;

	/**
	 * 目标端口
	 */
	int targetPort;
	
	/**
	 * 编码类型
	 */
	String encoding;

	/**
	 * 是否启用压缩
	 */
	boolean compress = false;
	
    /**
     * 接收缓存最大数
     */
	int Max_size = 1000;
	
	/**
	 * SessionClosed状态管理
	 */
	boolean sessionClosed = true;
	
	UDPClientIoHandler handler;
	IoSession session;
	IoConnector connector;
	IHandlerManager handlerManager;
	ILogger logger;
	/**
	 * Receive queue filled by the handler's messageReceived and drained by PopRece; Max_size is
	 * passed as its limit on each append.
	 */
	PacketBuffer<Packet> receList = new PacketBuffer<Packet>();
	
	/**
	 * 构造方法
	 * @param ip	本机IP
	 * @param port	本机端口
	 * @param targetIp 目标IP
	 * @param targetPort 目标端口
	 * @param encoding	编码类型
	 */
	public UDPClientManager(String ip, int port,String targetIp,int targetPort, String encoding, int Max_size){
		this.ip = ip;
		this.port = port;
		this.targetIp = targetIp;
		this.targetPort = targetPort;
		this.encoding = encoding;

		this.Max_size = Max_size;
		
		// One handler per manager, reused by every connector Start builds, so restarts keep the
		// same callbacks.
		handler = new UDPClientIoHandler(this);		
	}

	public UDPClientManager(String ip, int port,String targetIp,int targetPort, String encoding, boolean compress, int Max_size){
		this.ip = ip;
		this.port = port;
		this.targetIp = targetIp;
		this.targetPort = targetPort;
		this.encoding = encoding;

		this.compress = compress;
		this.Max_size = Max_size;
		
		handler = new UDPClientIoHandler(this);		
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
		return "UDP Client " + ip + ":" + port + " MINA";
	}
	
	/**
	 * Synchronized like Start and Stop, so a flag set from the I/O thread is seen by callers on
	 * other threads.
	 */
	public synchronized boolean IsSessionClosed(){
		return sessionClosed;
	}
	
	public synchronized void SetSessionClosed(boolean value){
		sessionClosed = value;
	}
	
	public synchronized void Start()
	{
		// A non-null session means already started; repeated Start calls do nothing until Stop
		// clears it.
		if (session == null)
		{
			IoConnector connectorInner;
			try {
				connectorInner = new NioDatagramConnector();
				ProtocolCodecFactory factory = new MinaCodecFactory(ip, port, encoding, compress);
				connectorInner.getFilterChain().addLast("codec", new ProtocolCodecFilter(factory)); 
	            connectorInner.setHandler(handler);
	            
	            // Binds the local ip:port and targets targetIp:targetPort, so every write goes to
	            // that one peer from a fixed source port.
	            ConnectFuture connectFuture = connectorInner.connect(new InetSocketAddress( targetIp, targetPort), new InetSocketAddress( ip, port));
	            connectFuture.awaitUninterruptibly();
	            // Both failure checks dispose the connector before throwing, so a failed attempt
	            // leaves session and connector null; the catch below only logs, and callers see
	            // the failure only as a still-null session.
	            if (connectFuture.isDone() == false){
	            	connectorInner.dispose();
	            	throw new Exception();
	            }
	            
	            if (connectFuture.isConnected() == false){
	            	connectorInner.dispose();
	            	throw new Exception();
	            }
	            
	            session = connectFuture.getSession();
	            connector = connectorInner;
	            
				LoggerUtil.Instance().warn(logger, Name() +"\tStart");
			} catch (Exception e) {
				LoggerUtil.Instance().error(logger, ExceptionUtil.Instance().GetMessage(e));
			}
		}
	}
	
	/**
	 * 关闭连接，关闭后才能再次Start
	 */
	public synchronized void Stop()
	{
		if (session != null)
		{
			// Closes at once and waits for it, so the session is fully closed before its connector
			// is disposed.
			CloseFuture closeFuture = session.close(true);
			closeFuture.awaitUninterruptibly();
			session = null;
			connector.dispose();
			connector=null;
		}
	}

	/**
	 * 发送数据包，未连接时先尝试连接
	 * @param packet 需要发送的包
	 */
	public synchronized void AppendToSend(Packet packet)
	{
		// The first send, or the first after a close-triggered Stop, starts the connector; if
		// Start fails, the packet is dropped without an error.
		if (session == null){
			Start();//可重新启动
		}	
		
		if (session != null){//若不为空，才发送
			session.write(packet);	
		}
	}
	
	/**
	 * 将收到的包保存到接收队列中
	 * @param packet 接收到的包
	 */
	public synchronized void AppendToRece(Packet packet){
		receList.Append(packet, Max_size);
	}
	
	/**
	 * 弹出一个接收的数据包，被接口调用
	 * @return
	 */
	public synchronized Packet PopRece()
	{
		return receList.Pop();
	}
}
