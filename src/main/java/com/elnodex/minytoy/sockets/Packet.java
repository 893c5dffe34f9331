/*
 * Wraps one text message as newline-terminated bytes, tagged with a process-wide sequence id taken
 * when the packet is created.
 */
package com.elnodex.minytoy.sockets;

import com.elnodex.minytoy.utils.AtomicIntegerUtil;

public class Packet {
	
	private byte[] data;
	private int id = AtomicIntegerUtil.getIncrementID();
	
	public int getId() {
		return id;
	}

	/**
	 * 将字符串转换为字节数组(序列化)
	 * @param txt
	 */
	public void pack(String txt){
		
		StringBuffer sb = new StringBuffer();
		sb.append(txt);
		sb.append('\n');
		data = sb.toString().getBytes();
	}

	/**
	 * 获取字节数组
	 * @return
	 */
	public byte[] getPacket(){
		return data;
	}
}
