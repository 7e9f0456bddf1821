/*
 * Receives MINA's session and I/O events for a UDPClientManager's datagram session, writes each
 * one to the manager's logger tagged with Name(), and then hands it unchanged to the manager's
 * optional handlerManager. Open and close events keep the manager's sessionClosed flag in step
 * with the session, and a close also tears down the manager's connection. Incoming packets go into
 * the manager's receive queue before anything else. Messages are cast to Packet, so the codec in
 * the filter chain must decode to and encode from Packet.
 */
package com.mitevan.communication.mina.udp.client;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.util.ExceptionUtil;
import com.mitevan.communication.util.HexToByte;
import com.mitevan.communication.util.LoggerUtil;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * MINA 方式的UDP 客户端，继承 IoHandlerAdapter
 * 对于session closed，触发manager.Stop，可以在重启服务调用manager.Start时重新连接
 */
public class UDPClientIoHandler extends IoHandlerAdapter{
	
	/**
	 * Back-reference set once by the constructor; every callback reads the manager's logger,
	 * encoding and handlerManager through it.
	 */
	UDPClientManager manager;

	public UDPClientIoHandler(UDPClientManager manager){
		this.manager = manager;
	}
	
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		LoggerUtil.Instance().info(manager.logger, manager.Name() + "\tsessionCreated");
		if (manager.handlerManager != null)
		{
			manager.handlerManager.sessionCreated(session);
		}
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception{
		// Marks the session as live; IsSessionClosed reads this flag under the manager's lock.
		manager.SetSessionClosed(false);
		LoggerUtil.Instance().info(manager.logger, manager.Name() + "\tsessionOpened");
		if (manager.handlerManager != null)
		{
			manager.handlerManager.sessionOpened(session);
		}	
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception{
		manager.SetSessionClosed(true);
		LoggerUtil.Instance().info(manager.logger, manager.Name() + "\tsessionClosed");
		// Stop runs before handlerManager is told, so by the time that callback runs the manager's
		// session field is already null and the next AppendToSend will call Start again.
		manager.Stop();
		if (manager.handlerManager != null)
		{
			manager.handlerManager.sessionClosed(session);
		}
	}
	
   @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        LoggerUtil.Instance().error(manager.logger, manager.Name() + "\texceptionCaught\t" + ExceptionUtil.Instance().GetMessage(cause));
        if (manager.handlerManager != null)
        {
            manager.handlerManager.exceptionCaught(session, cause);
        }
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
    	LoggerUtil.Instance().info(manager.logger, manager.Name() + "\tsessionIdle");
        if (manager.handlerManager != null)
        {
            manager.handlerManager.sessionIdle(session, status);
        }
    }
    
    
    @Override
    public void messageReceived(IoSession session, Object message) throws Exception{
    	Packet packet = (Packet)message;
		// Queued before logging and forwarding, so the packet is in the receive buffer even if a
		// later step throws.
		manager.AppendToRece(packet);
		// With an encoding set, the text form packetString is logged; with no encoding, only the
		// raw bytes are shown, as hex.
		if (manager.encoding != null){
			LoggerUtil.Instance().info(manager.logger, manager.Name() + "\trece\t" + packet.packetString);	
		}else{
			LoggerUtil.Instance().info(manager.logger, manager.Name() + "\trece\t" + HexToByte.byteToHex(packet.packetBytes));
		}		
		if (manager.handlerManager != null)
		{
			manager.handlerManager.messageReceived(session, message);
		}
    }
    
    
    @Override
    public void messageSent(IoSession session, Object message) throws Exception{
    	Packet packet = (Packet)message;
		if (manager.encoding != null){
			LoggerUtil.Instance().info(manager.logger, manager.Name() + "\tsend\t" + packet.packetString);	
		}else{
			LoggerUtil.Instance().info(manager.logger, manager.Name() + "\tsend\t" + HexToByte.byteToHex(packet.packetBytes));	
		}
		if (manager.handlerManager != null)
		{
			manager.handlerManager.messageSent(session, message);	
		}
    }
}
