/*
 * An immutable host and port, carried as the Message obj that TcpClient's request handler casts
 * back.
 */
package com.galrezo.tcp;

/**
 * The address a TcpClient connect request (TcpClient.REQUEST_CONNECT) goes to.
 */
public class TcpConnectMessage {
    public final String ip;
    public final int port;

    public TcpConnectMessage(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}
