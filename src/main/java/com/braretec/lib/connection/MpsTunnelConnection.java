package com.braretec.lib.connection;

/**
 * TCP connection to an MPS tunnel endpoint. It is a type of its own because ATMELBootloader enters
 * the bootloader with a single BTL exchange over a tunnel.
 */
public class MpsTunnelConnection extends TcpConnection {
	
	public MpsTunnelConnection(String host, int port) {
		super(host, port);
	}
}
