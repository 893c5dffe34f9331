/*
 * Callback through which socket code hands back a received text response.
 */
package com.elnodex.minytoy.sockets.interfaces;

public interface ISocketResponse {

	/**
	 * Socket返回数据回调接口
	 */
	void onSocketResponse(String response);
}
