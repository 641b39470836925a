/*
 * Hands Media3 a new RtpMulticastDataSource on every createDataSource call.
 */
package com.galrezo.exoplayer2;

import androidx.media3.datasource.DataSource;

public class RtpMulticastDataSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return new RtpMulticastDataSource();
    }
}
