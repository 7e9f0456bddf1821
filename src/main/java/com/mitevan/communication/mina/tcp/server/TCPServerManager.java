/*
 * Runs a MINA TCP acceptor bound to a local host and port and tracks the clients connected to it.
 * A constructor fixes encoding, compression and optional framing delimiters, and Start() binds an
 * acceptor whose codec is chosen from those settings. TCPServerIoHandler then fills connectDateMap
 * and socketMap as clients open and close, and pushes decoded packets into receList tagged with
 * the sender's address. Callers send to a client by that address string with AppendToSend and poll
 * received PacketEntity objects with PopRece; Stop() unbinds and disposes the acceptor.
 */
package com.mitevan.communication.mina.tcp.server;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.entity.PacketEntity;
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
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 *
 * TCP Server
 *
 */
public class TCPServerManager implements IServerManager
{
	/**
	 * 本机地址，可以是域名或IPV4地址
	 */
	String ip;
	
	/**
	 * 本机端口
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
     * 客户端连接的IoHandler
     */
    TCPServerIoHandler handler;

    /**
     * 消息处理类
     */
    IHandlerManager handlerManager;

    /**
     * 日志
     */
    ILogger logger;
    
    /**
     * TCP连接对象
     */
    NioSocketAcceptor acceptor;

    /**
     * 每个连接的连接时间
     */
    Map<String, Date> connectDateMap = new HashMap<>();

    /**
     * IoSession队列
     */
    Map<String, IoSession> socketMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * 收到的包缓存队列
     */
    PacketBuffer<PacketEntity> receList = new PacketBuffer<>();

    /**
     * TCP服务端对象
     * @param ip 绑定本机地址，可以是域名或IPV4地址
     * @param port 绑定本机端口
     * @param encoding 编码
     * @param Max_size 最大缓存数
     */
    public TCPServerManager(String ip, int port, String encoding,int Max_size)
    {
        this.ip = ip;
        this.port = port;
        this.encoding = encoding;
        this.Max_size = Max_size;
        this.separate = false;
        this.handler = new TCPServerIoHandler(this);
    }

    /**
     * TCP服务端对象
     * @param ip 绑定本机地址，可以是域名或IPV4地址
     * @param port 绑定本机端口
     * @param encoding 编码
     * @param Max_size 最大缓存数
     * @param prefix 拆包开始字节
     * @param suffix 拆包结束字节
     */
    public TCPServerManager(String ip, int port, String encoding,int Max_size, byte prefix, byte suffix)
    {
        this.ip = ip;
        this.port = port;
        this.encoding = encoding;
        this.Max_size = Max_size;
        // Single-byte framing: separate true with separateBytes false makes Start() pass prefix
        // and suffix to the codec factory.
        this.separate = true;
        this.separateBytes = false;
        this.prefix = prefix;
        this.suffix = suffix;
        this.handler = new TCPServerIoHandler(this);
    }

    /**
     * TCP服务端对象
     * @param ip 绑定本机地址，可以是域名或IPV4地址
     * @param port 绑定本机端口
     * @param encoding 编码
     * @param Max_size 最大缓存数
     * @param prefixBytes 拆包开始字节列表
     * @param suffixBytes 拆包结束字节列表
     */
    public TCPServerManager(String ip, int port, String encoding,int Max_size, byte[] prefixBytes, byte[] suffixBytes)
    {
        this.ip = ip;
        this.port = port;
        this.encoding = encoding;
        this.Max_size = Max_size;
        this.separate = true;
        // Byte-array framing: Start() passes prefixBytes and suffixBytes instead of the single
        // delimiter bytes.
        this.separateBytes = true;
        this.prefixBytes = prefixBytes;
        this.suffixBytes = suffixBytes;
        this.handler = new TCPServerIoHandler(this);
    }

    /**
     * TCP服务端对象
     * @param ip 绑定本机地址，可以是域名或IPV4地址
     * @param port 绑定本机端口
     * @param encoding 编码
     * @param compress 是否需要压包
     * @param Max_size 最大缓存数
     */
    public TCPServerManager(String ip, int port, String encoding, boolean compress, int Max_size)
    {
        this.ip = ip;
        this.port = port;
        this.encoding = encoding;
        this.compress = compress;
        this.Max_size = Max_size;
        this.separate = false;
        this.handler = new TCPServerIoHandler(this);
    }

    /**
     * TCP服务端对象
     * @param ip 绑定本机地址，可以是域名或IPV4地址
     * @param port 绑定本机端口
     * @param encoding 编码
     * @param compress 是否需要压包
     * @param Max_size 最大缓存数
     * @param prefix 拆包开始字节
     * @param suffix 拆包结束字节
     */
    public TCPServerManager(String ip, int port, String encoding, boolean compress, int Max_size, byte prefix, byte suffix)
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
        this.handler = new TCPServerIoHandler(this);
    }

    /**
     * TCP服务端对象
     * @param ip 绑定本机地址，可以是域名或IPV4地址
     * @param port 绑定本机端口
     * @param encoding 编码
     * @param compress 是否需要压包
     * @param Max_size 最大缓存数
     * @param prefixBytes 拆包开始字节列表
     * @param suffixBytes 拆包结束字节列表
     */
    public TCPServerManager(String ip, int port, String encoding, boolean compress, int Max_size, byte[] prefixBytes, byte[] suffixBytes)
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
        this.handler = new TCPServerIoHandler(this);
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
     * TCP服务端名称
     * @return TCP服务端名称
     */
    public String Name()
    {
    	// For example ip "localhost" and port 8000 give "TCP Server localhost:8000 MINA", prefixed
    	// to every log line.
    	return "TCP Server " + this.ip + ":" + this.port + " MINA";
    }
    
    public synchronized void Start()
    {
    	// The acceptor is non-null only after a successful bind, so a second Start while running
    	// does nothing and a failed Start can be retried.
    	if (this.acceptor == null)
    	{
    		NioSocketAcceptor acceptorInner = new NioSocketAcceptor();
    		try
    		{
				// Three-way codec choice matching the constructor used: byte-array delimiters,
				// single-byte delimiters, or none.
				if (this.separate)
				{
					if (this.separateBytes)
					{
						acceptorInner.getFilterChain().addLast("protocol", new ProtocolCodecFilter(new MinaCodecFactory(ip, port, encoding, compress, prefixBytes, suffixBytes)));
					}
					else
					{
						acceptorInner.getFilterChain().addLast("protocol", new ProtocolCodecFilter(new MinaCodecFactory(ip, port, encoding, compress, prefix, suffix)));
					}
				}
				else
				{
					acceptorInner.getFilterChain().addLast("protocol", new ProtocolCodecFilter(new MinaCodecFactory(ip, port, encoding, compress)));
				}
				
				acceptorInner.setHandler(this.handler);
				// bind throws IOException when the address cannot be bound, for example a port
				// already in use; the acceptor is stored only after it returns.
				acceptorInner.bind(new InetSocketAddress(ip, port));

				this.acceptor = acceptorInner;
				LoggerUtil.Instance().warn(this.logger, this.Name() + "\tStart");

    		}
    		catch (IOException e)
    		{
    			LoggerUtil.Instance().error(this.logger, ExceptionUtil.Instance().GetMessage(e));
    			// Disposing releases the unbound acceptor; the exception is rethrown unchecked, so
    			// unlike the client's Start a bind failure reaches the caller after being logged.
    			acceptorInner.dispose();
    			throw new UncheckedIOException(e);
            }
    	}
    }

    public void Stop()
    {
    	NioSocketAcceptor acceptorInner;
    	synchronized (this)
    	{
    		// The acceptor is detached under the lock so only one concurrent Stop sees it; unbind
    		// and dispose then run without holding the monitor, leaving the synchronized methods
    		// that I/O callbacks call free while unbinding.
    		acceptorInner = this.acceptor;
        	this.acceptor = null;
    	}
    	if(acceptorInner != null)
    	{
    		acceptorInner.unbind();
    		acceptorInner.dispose();
    	}
    }

    public synchronized void AllowJustSend_UDP(boolean allow)
    {
    	
    }

    /**
     * A snapshot of the addresses that have a connect time, which the handler keeps only for open
     * sessions; a zero-length array when no client is connected.
     */
    public synchronized String[] GetClientAddresss()
    {
    	return this.connectDateMap.keySet().toArray(new String[0]);
    }

    public synchronized Date GetConnectTime(String clientAddress)
    {
    	// Unknown or disconnected addresses yield null.
    	Date result = null;
    	if(this.connectDateMap.containsKey(clientAddress))
    	{
    		result = this.connectDateMap.get(clientAddress);
    	}
    	return result;
    }

    public synchronized void SetConnectTime(String clientAddress, Date date)
    {
    	//去掉原来的时间
		if(this.connectDateMap.containsKey(clientAddress))
		{
			this.connectDateMap.remove(clientAddress);
		}
    	// Any old entry is already removed, so a null date only deletes and a non-null date
    	// replaces the previous time.
    	if(date != null)
    		this.connectDateMap.put(clientAddress, date);
    }

    public synchronized void AppendToSend(String clientAddress, Packet packet)
    {
    	// The key must be the exact string the handler stored, such as a PacketEntity's address or
    	// an entry from GetClientAddresss; an unknown or closed address makes the send a silent
    	// no-op.
    	IoSession session = this.socketMap.get(clientAddress);
    	if(session != null)
    	{
    		// write() is asynchronous; the handler's messageSent logs the packet once it has gone
    		// out.
    		session.write(packet);
    	}
    }

    public synchronized boolean ContainsSocket(String clientAddress)
    {
    	if(this.socketMap.containsKey(clientAddress))
    	{
    		return true;
    	}
    	return false;
    }

    public synchronized void AppendToRece(String clientAddress, Packet packet)
    {
    	// Wraps the packet with its sender's address so consumers of PopRece know which client to
    	// answer through AppendToSend.
    	PacketEntity entity = new PacketEntity();
    	entity.address = clientAddress;
    	entity.content = packet;
    	// Max_size is passed as the buffer limit on each append.
    	this.receList.Append(entity, this.Max_size);
    }

    public synchronized PacketEntity PopRece()
    {
    	// Entries from all clients come out of one shared buffer; ordering and the result when
    	// empty are decided by PacketBuffer.Pop.
    	return this.receList.Pop();
    }
}
