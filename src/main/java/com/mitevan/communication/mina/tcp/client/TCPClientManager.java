/*
 * Maintains one outgoing TCP connection built on MINA and buffers the packets it receives. A
 * constructor fixes the remote host, port, encoding, optional compression and optional framing
 * delimiters. Start() opens the connection, choosing one of three codec setups from those
 * settings, and TCPClientIoHandler feeds events back into the manager. Callers send with
 * AppendToSend, which connects on demand, and poll received packets with PopRece. Stop() releases
 * the session and connector, and the handler also calls it when the connection closes; session,
 * connector and buffer access go through methods synchronized on this instance.
 */
package com.mitevan.communication.mina.tcp.client;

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
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 *
 * TCP Client
 *
 */
public class TCPClientManager implements IClientManager
{
	/**
	 * 远程地址，可以是域名或IPV4地址
	 */
	String ip;
	
	/**
	 * 远程端口
	 */
	int port;

    /**
     * 通信编码
     */
    String encoding;

    /**
     * 是否需要压包
     */
    boolean compress = false;

    /**
     * 最大缓存数量
     */
    int Max_size = 1000;

    /**
     * 是否需要拆包
     */
    boolean separate;

    /**
     * 要拆包的开头和结束是否为字节数组
     */
    boolean separateBytes;

    /**
     * 要拆包的开头字节库
     */
    byte prefix;

    /**
     * 要拆包的结束字节库
     */
    byte suffix;

    /**
     * 要拆包的开头字节库
     */
    byte[] prefixBytes;

    /**
     * 要拆包的结束字节库
     */
    byte[] suffixBytes;

    /**
     * 连接会话是否是关闭的
     */
    boolean sessionClosed = true;
    
    /**
     * 客户端连接的IoHandler
     */
    TCPClientIoHandler handler;
    
    /**
     * TCP连接IoSession
     */
    IoSession session;
    
    /**
     * Holds the connector that produced the current session so Stop() can dispose it; it is
     * assigned only after a successful connect and is null whenever session is null.
     */
    IoConnector connector;

    /**
     * 消息处理类
     */
    IHandlerManager handlerManager;

    /**
     * 日志
     */
    ILogger logger;

    /**
     * 收到的包缓存队列
     */
    PacketBuffer<Packet> receList = new PacketBuffer<>();

    /**
     * TCP客户端对象
     * @param ip 远程服务器地址
     * @param port 远程服务器端口
     * @param encoding 编码
     * @param Max_size 最大缓存数
     */
    public TCPClientManager(String ip, int port, String encoding,int Max_size)
    {
        this.ip = ip;
        this.port = port;
        this.encoding = encoding;
        this.Max_size = Max_size;
        // separate false selects the undelimited codec in Start(); prefix, suffix and the byte
        // arrays stay unset.
        this.separate = false;
        this.handler = new TCPClientIoHandler(this);
    }

    /**
     * TCP客户端对象
     * @param ip 远程服务器地址
     * @param port 远程服务器端口
     * @param encoding 编码
     * @param Max_size 最大缓存数
     * @param prefix 拆包开始字节
     * @param suffix 拆包结束字节
     */
    public TCPClientManager(String ip, int port, String encoding, int Max_size, byte prefix, byte suffix)
    {
        this.ip = ip;
        this.port = port;
        this.encoding = encoding;
        this.Max_size = Max_size;
        // Single-byte framing: separate true with separateBytes false makes Start() build the
        // codec from prefix and suffix.
        this.separate = true;
        this.separateBytes = false;
        this.prefix = prefix;
        this.suffix = suffix;
        this.handler = new TCPClientIoHandler(this);
    }

    /**
     * TCP客户端对象
     * @param ip 远程服务器地址
     * @param port 远程服务器端口
     * @param encoding 编码
     * @param Max_size 最大缓存数
     * @param prefixBytes 拆包开始字节列表
     * @param suffixBytes 拆包结束字节列表
     */
    public TCPClientManager(String ip, int port, String encoding, int Max_size, byte[] prefixBytes, byte[] suffixBytes)
    {
        this.ip = ip;
        this.port = port;
        this.encoding = encoding;
        this.Max_size = Max_size;
        this.separate = true;
        // separateBytes true makes Start() use prefixBytes and suffixBytes instead of the
        // single-byte delimiters.
        this.separateBytes = true;
        this.prefixBytes = prefixBytes;
        this.suffixBytes = suffixBytes;
        this.handler = new TCPClientIoHandler(this);
    }

    /**
     * TCP客户端对象
     * @param ip 远程服务器地址
     * @param port 远程服务器端口
     * @param encoding 编码
     * @param compress 是否需要压包
     * @param Max_size 最大缓存数
     */
    public TCPClientManager(String ip, int port, String encoding, boolean compress, int Max_size)
    {
        this.ip = ip;
        this.port = port;
        this.encoding = encoding;
        this.compress = compress;
        this.Max_size = Max_size;
        this.separate = false;
        this.handler = new TCPClientIoHandler(this);
    }

    /**
     * TCP客户端对象
     * @param ip 远程服务器地址
     * @param port 远程服务器端口
     * @param encoding 编码
     * @param compress 是否需要压包
     * @param Max_size 最大缓存数
     * @param prefix 拆包开始字节
     * @param suffix 拆包结束字节
     */
    public TCPClientManager(String ip, int port, String encoding, boolean compress, int Max_size, byte prefix, byte suffix)
    {
        this.ip = ip;
        this.port = port;
        this.encoding = encoding;
        this.compress = compress;
        this.Max_size = Max_size;
        this.separate = true;
        this.separateBytes = false;
        this.prefix = prefix;
        this.suffix = suffix;
        this.handler = new TCPClientIoHandler(this);
    }

    /**
     * TCP客户端对象
     * @param ip 远程服务器地址
     * @param port 远程服务器端口
     * @param encoding 编码
     * @param compress 是否需要压包
     * @param Max_size 最大缓存数
     * @param prefixBytes 拆包开始字节列表
     * @param suffixBytes 拆包结束字节列表
     */
    public TCPClientManager(String ip, int port, String encoding, boolean compress, int Max_size, byte[] prefixBytes, byte[] suffixBytes)
    {
        this.ip = ip;
        this.port = port;
        this.encoding = encoding;
        this.compress = compress;
        this.Max_size = Max_size;
        this.separate = true;
        this.separateBytes = true;
        this.prefixBytes = prefixBytes;
        this.suffixBytes = suffixBytes;
        this.handler = new TCPClientIoHandler(this);
    }

    /**
     * 设置消息处理管理类
     * @param handlerManager 消息处理管理类
     */
    public void setHandlerManager(IHandlerManager handlerManager)
    {
        this.handlerManager = handlerManager;
    }

    /**
     * 设置运行日志
     * @param logger 日志
     */
    public void setLogger(ILogger logger)
    {
        this.logger = logger;
    }

    /**
     * TCP客户端名称
     * @return TCP客户端名称
     */
    public String Name()
    {
    	// For example ip "localhost" and port 9000 give "TCP Client localhost:9000 MINA", the tag
    	// prefixed to every log line for this client.
    	return "TCP Client " + this.ip + ":" + this.port + " MINA";
    }
    
    /**
     * Reflects the last open or close event reported by TCPClientIoHandler; it starts true, before
     * any connection exists.
     */
    public synchronized boolean IsSessionClosed()
    {
    	return this.sessionClosed;
    }
    
    /**
     * 设置连接会话是否是关闭的
     * @param value 连接会话是否是关闭的
     */
    public synchronized void SetSessionClosed(boolean value)
    {
    	this.sessionClosed = value;
    }

    public synchronized void Start()
    {
    	// Does nothing while a session exists, so repeated calls, including the implicit one in
    	// AppendToSend, never open a second connection.
    	if(this.session == null)
    	{
    		try
       		{
				NioSocketConnector connector = new NioSocketConnector();
				// Picks the codec matching the constructor used: byte-array delimiters,
				// single-byte delimiters, or no delimiters, each with the configured encoding and
				// compress flag.
				if(separate)
				{
					if(this.separateBytes)
					{
						connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MinaCodecFactory(ip, port, encoding, compress, prefixBytes, suffixBytes)));
				    }
					else
					{
						connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MinaCodecFactory(ip, port, encoding, compress, prefix, suffix)));
				    }
				}
				else
				{
					connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MinaCodecFactory(ip, port, encoding, compress)));
				}
				connector.setHandler(this.handler);
				
				ConnectFuture connectFuture = connector.connect(new InetSocketAddress(this.ip, this.port));
				// Blocks the caller, while holding this object's lock, until the attempt finishes;
				// being uninterruptible, a thread interrupt does not cut it short.
				connectFuture.awaitUninterruptibly();
				if(!connectFuture.isDone())
				{
					connector.dispose();
					throw new Exception();
				}
				// A finished future can still carry a failure such as a refused connection, so the
				// connector is disposed here to free its resources and the bare Exception routes
				// to the catch below.
				if(!connectFuture.isConnected())
				{
					connector.dispose();
					throw new Exception();
				}
				
				// Both fields are assigned only after a confirmed connection, keeping session and
				// connector either both set or both null.
				this.session = connectFuture.getSession();
				this.connector = connector;
				
				LoggerUtil.Instance().warn(this.logger, this.Name() + "\tStart");
       		}
       		catch(Exception e)
       		{
       			// Connection failures are logged and swallowed: the caller gets no exception, and
       			// session stays null so the next Start or AppendToSend tries again.
       			LoggerUtil.Instance().error(this.logger, ExceptionUtil.Instance().GetMessage(e));
       		}
    	}
    }

    public synchronized void Stop()
    {
    	if(this.session != null)
    	{
    		// close(true) closes at once without waiting for queued writes to flush; waiting on
    		// the future ensures the session is closed before the connector is disposed.
    		CloseFuture closeFuture = this.session.close(true);
    		closeFuture.awaitUninterruptibly();
    		
    		this.session = null;
    		this.connector.dispose();
    		this.connector = null;
    	}
    }

    public synchronized void AppendToSend(Packet packet)
    {
    	// Connects on demand; if Start() fails the session stays null, the packet is not written
    	// and no error reaches the caller.
    	if(this.session == null)
    	{
    		this.Start();
    	}
    	if(this.session != null)
    	{
			// write() queues the packet asynchronously; the handler's messageSent callback logs it
			// once it has gone out.
			this.session.write(packet);
    	}
    }

    public synchronized void AppendToRece(Packet packet)
    {
    	// Max_size is passed as the buffer's limit on each append; PopRece takes entries back out
    	// of the same buffer.
    	this.receList.Append(packet, this.Max_size);
    }

    public synchronized Packet PopRece()
    {
    	return this.receList.Pop();
    }
}
