/*
 * Holds a name string and a no-argument saveToLocal operation.
 */
package com.elnodex.minytoy.sockets;

public class GetPicture {
	
	String name;

	public void saveToLocal() {
	}
}
