/*
 * Bridges MINA I/O events for one client connection to its TCPClientManager: each callback logs
 * through the manager's logger under the manager's Name(), then forwards the same event to the
 * optional handlerManager. Received packets are queued in the manager's receive buffer before
 * forwarding. Open and close events update the manager's closed flag, and a close also tears the
 * connection down through Stop().
 */
package com.mitevan.communication.mina.tcp.client;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.util.ExceptionUtil;
import com.mitevan.communication.util.HexToByte;
import com.mitevan.communication.util.LoggerUtil;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 *
 * MINA TCP客户端IoHandler类
 *
 */
public class TCPClientIoHandler extends IoHandlerAdapter
{
	/**
	 * Back-reference set once by the constructor; logger, encoding and handlerManager are read
	 * through it at event time, so later setLogger or setHandlerManager calls apply to subsequent
	 * events.
	 */
	TCPClientManager manager;
	
	public TCPClientIoHandler(TCPClientManager manager)
	{
		this.manager = manager;
	}

    @Override
    public void sessionCreated(IoSession session) throws Exception
    {
    	LoggerUtil.Instance().info(manager.logger, this.manager.Name() + "\tsessionCreated");
    	if(manager.handlerManager != null)
    		manager.handlerManager.sessionCreated(session);
    }

	@Override
    public void sessionOpened(IoSession session) throws Exception
    {
		this.manager.SetSessionClosed(false);
		LoggerUtil.Instance().info(this.manager.logger, this.manager.Name() + "\tsessionOpened");
		if(manager.handlerManager != null)
    		manager.handlerManager.sessionOpened(session);
    }
	
	@Override
    public void sessionClosed(IoSession session) throws Exception
    {
		// The flag is set before Stop() so IsSessionClosed() already reports true while the
		// session and connector are released; Stop() nulls the manager's session, which makes the
		// next AppendToSend reconnect through Start().
		this.manager.SetSessionClosed(true);
		LoggerUtil.Instance().info(this.manager.logger, this.manager.Name() + "\tsessionClosed");
		this.manager.Stop();
		
		if(manager.handlerManager != null)
    		manager.handlerManager.sessionClosed(session);
    }

	@Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
		LoggerUtil.Instance().error(this.manager.logger, this.manager.Name() + "\texceptionCaught\t" + ExceptionUtil.Instance().GetMessage(cause));
		if(manager.handlerManager != null)
    		manager.handlerManager.exceptionCaught(session, cause);
    }
	
	@Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception
    {
		LoggerUtil.Instance().info(this.manager.logger, this.manager.Name() + "\tsessionIdle");
		if(manager.handlerManager != null)
    		manager.handlerManager.sessionIdle(session, status);
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception
    {
    	// The cast requires the codec filter installed by TCPClientManager.Start to decode into
    	// Packet objects; any other type throws ClassCastException here before anything is queued
    	// or forwarded.
    	Packet packet = (Packet)message;
    	this.manager.AppendToRece(packet);
    	//输出信息
		if(this.manager.encoding != null)
		{
			// With an encoding configured the decoded text is logged; with a null encoding the
			// else branch logs hex of the raw packetBytes instead.
			LoggerUtil.Instance().info(this.manager.logger, this.manager.Name() + "\trece\t" + packet.packetString);
		}
		else
		{
			LoggerUtil.Instance().info(this.manager.logger, this.manager.Name() + "\trece\t" + HexToByte.byteToHex(packet.packetBytes));
		}
		
		if(manager.handlerManager != null)
    		manager.handlerManager.messageReceived(session, message);
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception
    {
    	Packet packet = (Packet)message;
    	//输出信息
		if(this.manager.encoding != null)
		{
			LoggerUtil.Instance().info(this.manager.logger, this.manager.Name() + "\tsend\t" + packet.packetString);
		}
		else
		{
			LoggerUtil.Instance().info(this.manager.logger, this.manager.Name() + "\tsend\t" + HexToByte.byteToHex(packet.packetBytes));
		}
		
		if(manager.handlerManager != null)
    		manager.handlerManager.messageSent(session, message);
    }
}
