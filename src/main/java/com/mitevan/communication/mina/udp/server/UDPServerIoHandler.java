/*
 * Receives MINA's events for each per-peer session of a UDPServerManager's datagram acceptor, logs
 * them with the peer's address, and forwards them to the manager's optional handlerManager. It
 * keeps the manager's per-address tables current. An opened session is recorded with its open time
 * and stored for sending, and a closed one is removed from both tables. Received packets are
 * queued together with their sender's address.
 */
package com.mitevan.communication.mina.udp.server;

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
 * MINA 方式的UDP 服务器端，继承 IoHandlerAdapter
 * 对于session closed，不触发manager.Stop，可以在任意时刻调用manager.Start进行相应
 */
public class UDPServerIoHandler extends IoHandlerAdapter{
	/**
	 * Back-reference set once by the constructor; the handler reads and writes the manager's maps
	 * and logger through it.
	 */
	UDPServerManager manager;

	public UDPServerIoHandler(UDPServerManager manager){
		this.manager = manager;
	}
	
	
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		// The SocketAddress.toString() string is the exact key used in socketMap, connectDateMap
		// and by AppendToSend.
		SocketAddress socketAddress = session.getRemoteAddress(); 
		String remoteAddress = socketAddress.toString();		
		LoggerUtil.Instance().info(manager.logger, manager.Name() + "\tsessionCreated\t" + remoteAddress);
		if (manager.handlerManager != null)
		{
			manager.handlerManager.sessionCreated(session);
		}
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception{
		SocketAddress socketAddress = session.getRemoteAddress(); 
		String remoteAddress = socketAddress.toString();
		// Recording the open time is what makes this peer appear in GetClientAddresss.
		manager.SetConnectTime(remoteAddress, new Date());
		// An existing entry is not replaced; the first session stored for an address stays until
		// sessionClosed removes it.
		if (manager.socketMap.containsKey(remoteAddress) == false){
			manager.socketMap.put(remoteAddress, session);
		}
		LoggerUtil.Instance().info(manager.logger, manager.Name() + "\tsessionOpened\t" + remoteAddress);
		if (manager.handlerManager != null)
		{
			manager.handlerManager.sessionOpened(session);
		}	
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception{
		SocketAddress socketAddress = session.getRemoteAddress(); 
		String remoteAddress = socketAddress.toString();
		// A null date makes SetConnectTime drop the address, so it leaves GetClientAddresss.
		manager.SetConnectTime(remoteAddress, null);
		if (manager.socketMap.containsKey(remoteAddress)){
			manager.socketMap.remove(remoteAddress);
		}
		LoggerUtil.Instance().info(manager.logger, manager.Name() + "\tsessionClosed\t" + remoteAddress);
		if (manager.handlerManager != null)
		{
			manager.handlerManager.sessionClosed(session);
		}
	}
	
   @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        LoggerUtil.Instance().error(manager.logger, manager.Name() + "\texceptionCaught\t" + session.getRemoteAddress() + "\t" + ExceptionUtil.Instance().GetMessage(cause));
        if (manager.handlerManager != null)
        {
            manager.handlerManager.exceptionCaught(session, cause);
        }
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		SocketAddress socketAddress = session.getRemoteAddress(); 
		String remoteAddress = socketAddress.toString();
		LoggerUtil.Instance().info(manager.logger, manager.Name() + "\tsessionIdle\t" + remoteAddress);
        if (manager.handlerManager != null)
        {
            manager.handlerManager.sessionIdle(session, status);
        }
    }
    
    
    @Override
    public void messageReceived(IoSession session, Object message) throws Exception{
    	Packet packet = (Packet)message;
		// AppendToRece also stores the session under its address if it is missing, so a reply
		// through AppendToSend can find it.
		manager.AppendToRece(session, packet);
		SocketAddress socketAddress = session.getRemoteAddress(); 
		// With an encoding, the text form is logged; otherwise the bytes are shown as hex.
		if (manager.encoding != null){
			LoggerUtil.Instance().info(manager.logger, manager.Name() + "\trece\t" + socketAddress.toString() + "\t" + packet.packetString);	
		}else{
			LoggerUtil.Instance().info(manager.logger, manager.Name() + "\trece\t" + socketAddress.toString() + "\t" + HexToByte.byteToHex(packet.packetBytes));
		}	
		if (manager.handlerManager != null)
		{
			manager.handlerManager.messageReceived(session, message);
		}
    }
    
    @Override
    public void messageSent(IoSession session, Object message) throws Exception{
    	Packet packet = (Packet)message;
    	SocketAddress socketAddress = session.getRemoteAddress(); 
		if (manager.encoding != null){
			LoggerUtil.Instance().info(manager.logger, manager.Name() + "\tsend\t" + socketAddress.toString() + "\t" + packet.packetString);	
		}else{
			LoggerUtil.Instance().info(manager.logger, manager.Name() + "\tsend\t" + socketAddress.toString() + "\t" + HexToByte.byteToHex(packet.packetBytes));	
		}
		if (manager.handlerManager != null)
		{
			manager.handlerManager.messageSent(session, message);
		}
    }
}
