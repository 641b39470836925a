package com.galrezo.tcp;

/**
 * The address a TcpClient connect request (100001) goes to.
 */
public class TcpConnectMessage {
    public final String ip;
    public final int port;

    public TcpConnectMessage(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}
