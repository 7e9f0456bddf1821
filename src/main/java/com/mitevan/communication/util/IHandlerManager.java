package com.mitevan.communication.util;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * 接收主线程管理
 */
public interface IHandlerManager {
	/**
	 * 创建
	 */
	public void sessionCreated(IoSession session) throws Exception;
	
	/**
	 * 打开
	 */
	public void sessionOpened(IoSession session) throws Exception;

	/**
	 * 关闭
	 */
	public void sessionClosed(IoSession session) throws Exception;

	/**
	 * 错误
	 */
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception;

	/**
	 * 空闲
	 */
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception;

	/**
	 * 接收数据
	 */
	public void messageReceived(IoSession session, Object message) throws Exception;

	/**
	 * 发送数据
	 */
	public void messageSent(IoSession session, Object message) throws Exception;
}
