package com.mitevan.communication.util;

import com.mitevan.communication.entity.Packet;
import com.mitevan.communication.entity.PacketEntity;

import java.util.Date;

/**
 * 服务端管理
 */
public interface IServerManager {
	/**
	 * 服务名称
	 */
	public String Name();

	/**
	 * 启动
	 */
	public void Start();

	/**
	 * 终止
	 */
	public void Stop();

	/**
	 * 允许通过UDP只发送不接收
	 */
	public void AllowJustSend_UDP(boolean value);

	/**
	 * 返回客户端地址列表
	 */
	public String[] GetClientAddresss();

	/**
	 * 返回连接时间
	 */
	public Date GetConnectTime(String address);

	/**
	 * 添加待发送数据
	 */
	public void AppendToSend(String address, Packet packet);

	/**
	 * 取得并删除接收数据
	 */
	public PacketEntity PopRece();
}
