/*
 * Turns UDP datagrams on one port into an endless byte stream of RTP payloads for media3. open()
 * resolves the URI host, joins it when it is a multicast group and sets an 8 s receive timeout.
 * read() receives only once the current payload is used up, and parseRtpPacket() marks the payload
 * window inside the shared packet buffer that read() then drains across calls. close() leaves the
 * group before closing, and the opened flag makes sure transferEnded follows transferStarted
 * exactly once.
 */
package com.galrezo.exoplayer2;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

/**
 * Reads an RTP stream from rtp://address:port. A multicast address is joined as a group, any other
 * address only binds the port. read() hands out the RTP payload; the RTP headers (with CSRC list,
 * extension and padding) are removed, and packets that are not RTP version 2 are dropped.
 */
public class RtpMulticastDataSource extends BaseDataSource {
    private static final String TAG = "RtpMulticastDataSource";
    private static final int MAX_PACKET_SIZE = 65507;
    private static final int SOCKET_TIMEOUT_MS = 8000;
    private static final int RTP_HEADER_SIZE = 12;

    /**
     * Buffer and packet are reused for every receive, so a payload window stays valid only until
     * the next receive.
     */
    private final byte[] packetBuffer = new byte[MAX_PACKET_SIZE];
    private final DatagramPacket packet = new DatagramPacket(packetBuffer, MAX_PACKET_SIZE);

    @Nullable private Uri uri;
    @Nullable private DatagramSocket socket;
    @Nullable private MulticastSocket multicastSocket;
    @Nullable private InetAddress groupAddress;
    private int payloadOffset;
    private int payloadRemaining;
    private boolean opened;

    public RtpMulticastDataSource() {
        super(/* isNetwork= */ true);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        String host = uri.getHost();
        int port = uri.getPort();
        Log.d(TAG, "open " + uri);
        // The BaseDataSource listener calls must come in this order: initializing before the
        // socket work, and started only after it succeeded.
        transferInitializing(dataSpec);
        try {
            InetAddress address = InetAddress.getByName(host);
            if (address.isMulticastAddress()) {
                multicastSocket = new MulticastSocket(port);
                multicastSocket.joinGroup(address);
                groupAddress = address;
                socket = multicastSocket;
            } else {
                // For a unicast host only the port is bound, on all local addresses; the host is
                // used for nothing beyond the multicast check.
                socket = new DatagramSocket(port);
            }
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
        } catch (SecurityException e) {
            throw new DataSourceException(e, PlaybackException.ERROR_CODE_IO_NO_PERMISSION);
        } catch (IOException e) {
            throw new DataSourceException(e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
        opened = true;
        transferStarted(dataSpec);
        // A live stream has no known length, so the length is reported as unset.
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        // Datagrams without payload leave payloadRemaining at 0, so the loop keeps receiving until
        // one carries data or the 8 s timeout ends the read with an error.
        while (payloadRemaining == 0) {
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                throw new DataSourceException(e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
            } catch (IOException e) {
                throw new DataSourceException(e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
            }
            parseRtpPacket(packet.getLength());
        }
        // A payload larger than the caller's request is handed out over several calls: 1316
        // payload bytes read with length 1000 give 1000, then 316.
        int bytesToRead = Math.min(payloadRemaining, length);
        System.arraycopy(packetBuffer, payloadOffset, buffer, offset, bytesToRead);
        payloadOffset += bytesToRead;
        payloadRemaining -= bytesToRead;
        bytesTransferred(bytesToRead);
        return bytesToRead;
    }

    /** Sets payloadOffset and payloadRemaining for the received packet; 0 remaining drops it. */
    private void parseRtpPacket(int packetLength) {
        payloadRemaining = 0;
        // The top two bits of the first byte are the version; byte 0x80 gives 2. Any other version
        // is dropped, and so is any packet shorter than the 12-byte fixed header.
        if (packetLength < RTP_HEADER_SIZE || ((packetBuffer[0] >> 6) & 0x03) != 2) {
            Log.d(TAG, "dropping packet that is not RTP, length " + packetLength);
            return;
        }
        boolean padding = (packetBuffer[0] & 0x20) != 0;
        boolean extension = (packetBuffer[0] & 0x10) != 0;
        int csrcCount = packetBuffer[0] & 0x0F;
        // Each CSRC adds 4 bytes. With CC=2 and an extension of 1 word, the header is 12 + 8 = 20,
        // then 20 + 4 + 4 = 28 bytes.
        int headerLength = RTP_HEADER_SIZE + 4 * csrcCount;
        if (extension) {
            if (packetLength < headerLength + 4) {
                return;
            }
            int extensionWords =
                    ((packetBuffer[headerLength + 2] & 0xFF) << 8) | (packetBuffer[headerLength + 3] & 0xFF);
            headerLength += 4 + 4 * extensionWords;
        }
        int end = packetLength;
        if (padding) {
            // The last byte gives the number of padding bytes to cut from the end.
            end -= packetBuffer[packetLength - 1] & 0xFF;
        }
        // A header or padding that reaches past the packet leaves payloadRemaining at 0, so the
        // packet is dropped. A 1328-byte packet with a 12-byte header gives 1316 payload bytes.
        if (end > headerLength) {
            payloadOffset = headerLength;
            payloadRemaining = end - headerLength;
        }
    }

    @Nullable
    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        Log.d(TAG, "close " + uri);
        uri = null;
        if (multicastSocket != null) {
            try {
                // Leaving the group needs the still-open socket, so it comes before the close
                // below.
                multicastSocket.leaveGroup(groupAddress);
            } catch (IOException e) {
                Log.d(TAG, "leaveGroup failed: " + e.getMessage());
            }
            multicastSocket = null;
            groupAddress = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
        // Clearing it keeps a reopened source from handing out bytes left over from the old
        // stream.
        payloadRemaining = 0;
        // A close after a failed open skips transferEnded, because transferStarted was never
        // called.
        if (opened) {
            opened = false;
            transferEnded();
        }
    }
}
