/*
 * Lists the states in the order the link passes through them, from not connected through playing
 * to stopped.
 */
package com.galrezo.nativeplayer;

/**
 * States of the FccClient link to stbclient. A request state (CONNECTING, INIT, JOIN, STOP) waits
 * for its reply; the reply moves it to the state after it.
 */
public enum FccState {
    NOTCONNECTED,
    CONNECTING,
    CONNECTED,
    INIT,
    INITIALIZED,
    JOIN,
    PLAYING,
    STOP,
    STOPPED
}
