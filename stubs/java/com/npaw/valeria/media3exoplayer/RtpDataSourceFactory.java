// Stand-in for the NPAW Valeria SDK's RtpDataSourceFactory (com.npaw.valeria.media3exoplayer): a
// media3 DataSource.Factory for rtp:// URLs that carry retHost (the retransmission server). This
// stand-in asks no retransmission from retHost; it receives the stream with the project's
// RtpMulticastDataSource, which hands on the RTP payload.
package com.npaw.valeria.media3exoplayer;

import androidx.media3.datasource.DataSource;

import com.galrezo.exoplayer2.RtpMulticastDataSource;

public class RtpDataSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return new RtpMulticastDataSource();
    }
}
