/*
 * Translates MINA events for every accepted client connection into updates on TCPServerManager.
 * Each callback identifies the client by the string form of its remote address: opening a session
 * records its connect time and stores the session under that key, closing removes both, and
 * received packets are queued with that key. Every event is logged under the manager's Name() and
 * then forwarded to the optional handlerManager.
 */
package com.mitevan.communication.mina.tcp.server;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.util.ExceptionUtil;
import com.mitevan.communication.util.HexToByte;
import com.mitevan.communication.util.LoggerUtil;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 *
 * MINA TCP服务端IoHandler类
 *
 */
public class TCPServerIoHandler extends IoHandlerAdapter
{
	/**
	 * Back-reference to the owning manager; socketMap is used directly through it, relying on that
	 * map being a synchronized map, while connect times go through the manager's synchronized
	 * SetConnectTime.
	 */
	TCPServerManager manager;
	
	public TCPServerIoHandler(TCPServerManager manager)
	{
		this.manager = manager;
	}

    @Override
    public void sessionCreated(IoSession session) throws Exception
    {
    	SocketAddress socketAddress = session.getRemoteAddress();
		String remoteAddress = socketAddress.toString();
		
		LoggerUtil.Instance().info(this.manager.logger, this.manager.Name() + "\tsessionCreated\t" + remoteAddress);
		if (this.manager.handlerManager != null)
		{
			this.manager.handlerManager.sessionCreated(session);
		}
    }

	@Override
    public void sessionOpened(IoSession session) throws Exception
    {
		// The remote address's toString() is the key for connectDateMap, socketMap and queued
		// packets; every callback derives it the same way, so entries added here are found again
		// in sessionClosed.
		SocketAddress socketAddress = session.getRemoteAddress();
		String remoteAddress = socketAddress.toString();
		
		// The connect time is overwritten on every open, but an existing socketMap entry for the
		// same address is kept rather than replaced by this session.
		this.manager.SetConnectTime(remoteAddress, new Date());
		if(!this.manager.socketMap.containsKey(remoteAddress))
			this.manager.socketMap.put(remoteAddress, session);
		
		LoggerUtil.Instance().info(this.manager.logger, this.manager.Name() + "\tsessionOpened\t" + remoteAddress);
		if (this.manager.handlerManager != null)
			this.manager.handlerManager.sessionOpened(session);
    }
	
	@Override
    public void sessionClosed(IoSession session) throws Exception
    {
		SocketAddress socketAddress = session.getRemoteAddress();
		String remoteAddress = socketAddress.toString();
		
		// Passing null removes the connect-time entry, so the address drops out of
		// GetClientAddresss.
		this.manager.SetConnectTime(remoteAddress, null);
		if(this.manager.socketMap.containsKey(remoteAddress))
			this.manager.socketMap.remove(remoteAddress);
		LoggerUtil.Instance().info(this.manager.logger, this.manager.Name() + "\tsessionClosed\t" + remoteAddress);
		if (this.manager.handlerManager != null)
			this.manager.handlerManager.sessionClosed(session);
    }

	@Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
		LoggerUtil.Instance().error(this.manager.logger, this.manager.Name() + "\texceptionCaught\t" + session.getRemoteAddress() + "\t" + ExceptionUtil.Instance().GetMessage(cause));
		if (this.manager.handlerManager != null)
		{
			this.manager.handlerManager.exceptionCaught(session, cause);
		}
    }
	
	@Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception
    {
		SocketAddress socketAddress = session.getRemoteAddress();
		String remoteAddress = socketAddress.toString();
		
		LoggerUtil.Instance().info(this.manager.logger, this.manager.Name() + "\tsessionIdle\t" + remoteAddress);
		if (this.manager.handlerManager != null)
			this.manager.handlerManager.sessionIdle(session, status);
    }

	@Override
    public void messageReceived(IoSession session, Object message) throws Exception
    {
    	Packet packet = (Packet) message;
    	SocketAddress socketAddress = session.getRemoteAddress();
    	// The cast assumes the codec decodes into Packet; the packet is buffered with the sender's
    	// address before logging and forwarding, so PopRece callers can tell which client sent it.
    	this.manager.AppendToRece(socketAddress.toString(), packet);
    	//输出信息
		if (this.manager.encoding != null)
		{
			LoggerUtil.Instance().info(this.manager.logger, this.manager.Name() + "\trece\t" + socketAddress.toString() + "\t" + packet.packetString);
		}
		else
		{
			LoggerUtil.Instance().info(this.manager.logger, this.manager.Name() + "\trece\t" + socketAddress.toString() + "\t" + HexToByte.byteToHex(packet.packetBytes));
		}
		
		if (this.manager.handlerManager != null)
			this.manager.handlerManager.messageReceived(session, message);
    }

	@Override
    public void messageSent(IoSession session, Object message) throws Exception
    {
    	Packet packet = (Packet) message;
    	// The address serves only the log line; as on receive, the text form is logged when an
    	// encoding is set and hex of the raw bytes when it is null.
    	SocketAddress socketAddress = session.getRemoteAddress();
    	//输出信息
		if (this.manager.encoding != null)
		{
			LoggerUtil.Instance().info(this.manager.logger, this.manager.Name() + "\tsend\t" + socketAddress.toString() + "\t" + packet.packetString);
		}
		else
		{
			LoggerUtil.Instance().info(this.manager.logger, this.manager.Name() + "\tsend\t" + socketAddress.toString() + "\t" + HexToByte.byteToHex(packet.packetBytes));
		}
		
		if (this.manager.handlerManager != null)
			this.manager.handlerManager.messageSent(session, message);
    }
	
}
