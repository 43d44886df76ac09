/*
 * UdpClient with no changes; its constructor only passes arguments through.
 */
package com.cylavio.client;

public class UdpBoardClient extends UdpClient{
	public UdpBoardClient(String host, int port, GaldeLinActivity activity) {
		super(host, port, activity);
		
		
	}
}
