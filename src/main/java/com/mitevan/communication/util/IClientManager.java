package com.mitevan.communication.util;

import com.mitevan.communication.entity.Packet;

/**
 * 客户端管理
 */
public interface IClientManager {
	/**
	 * 客户端名称
	 */
	public String Name();
	
	/**
	 * 是否会话关闭
	 */
	public boolean IsSessionClosed();
	
	/**
	 * 设置是否会话关闭
	 * @param value
	 */
	public void SetSessionClosed(boolean value);
	
	/**
	 * 启动
	 */
	public void Start();

	/**
	 * 终止
	 */
	public void Stop();

	/**
	 * 添加待发送数据
	 */
	public void AppendToSend(Packet packet);

	/**
	 * 取得并删除接收数据
	 */
	public Packet PopRece();
}
