/*
 * Exercises Moshi's adapter for CustomData in both directions. The reading tests cover every key,
 * defaults for missing keys, rejection of an explicit null latencyProbe, and skipping of unknown
 * keys at both levels; the writing test checks that output reads back unchanged.
 */
package com.npaw.balancer.models.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import org.junit.Test;

public class CustomDataJsonAdapterTest {
    /**
     * JUnit makes a new instance for each test, so every test gets an adapter built from a fresh
     * Moshi.
     */
    private final JsonAdapter<CustomData> adapter = new Moshi.Builder().build().adapter(CustomData.class);

    @Test
    public void readsEveryKey() throws Exception {
        CustomData data = adapter.fromJson("{\"latencyProbe\":{\"callTimeoutMilliseconds\":1,"
                + "\"timeBetweenCallsMilliseconds\":2,\"timeBetweenBurstsMilliseconds\":3},"
                + "\"chunkExpirationProbingMs\":4,\"cdnBWEstimation\":{},\"bolina\":{},"
                + "\"cdnTimeout\":{},\"diagnosticTool\":{}}");
        // The arguments 1, 2 and 3 follow the order of the three millisecond keys, and
        // assertEquals relies on LatencyProbeSettings' equals.
        assertEquals(new LatencyProbeSettings(1, 2, 3), data.getLatencyProbeSettings());
        assertEquals(Integer.valueOf(4), data.getChunkExpirationProbingMs());
        // Only the class is checked, because the settings classes have no members to compare.
        assertEquals(DiagnosticConfigSettings.class, data.getDiagnosticConfigSettings().getClass());
    }

    @Test
    public void missingKeysTakeDefaults() throws Exception {
        CustomData data = adapter.fromJson("{\"latencyProbe\":{\"callTimeoutMilliseconds\":1}}");
        LatencyProbeSettings defaults = new LatencyProbeSettings();
        // Only callTimeoutMilliseconds was given; the other two values must match those of a
        // default-constructed LatencyProbeSettings.
        assertEquals(new LatencyProbeSettings(1, defaults.getTimeBetweenCallsMilliseconds(),
                defaults.getTimeBetweenBurstsMilliseconds()), data.getLatencyProbeSettings());
        // A missing latencyProbe key gives the default settings object rather than null.
        assertEquals(defaults, adapter.fromJson("{}").getLatencyProbeSettings());
        // Missing chunkExpirationProbingMs and diagnosticTool keys read as null.
        assertNull(data.getChunkExpirationProbingMs());
        assertNull(data.getDiagnosticConfigSettings());
    }

    @Test
    public void rejectsNullLatencyProbe() {
        // An explicit null for latencyProbe must fail, unlike a missing key, which takes the
        // default.
        assertThrows(JsonDataException.class, () -> adapter.fromJson("{\"latencyProbe\":null}"));
    }

    @Test
    public void skipsUnknownKeys() throws Exception {
        // An unknown top-level array, an unknown key inside bolina and an unknown key inside
        // latencyProbe must all be skipped without failing the read.
        CustomData data = adapter.fromJson("{\"other\":[1,{\"a\":2}],\"bolina\":{\"x\":1},"
                + "\"latencyProbe\":{\"other\":true,\"timeBetweenBurstsMilliseconds\":7}}");
        assertEquals(7, data.getLatencyProbeSettings().getTimeBetweenBurstsMilliseconds());
    }

    @Test
    public void writesJsonThatReadsBack() throws Exception {
        // The null diagnostic settings are left out of the output, since Moshi skips null values
        // unless serializeNulls is set, and so they read back as null.
        CustomData data = new CustomData(new LatencyProbeSettings(5, 6, 7), 8,
                new CdnBandwidthEstimationSettings(), new BolinaSettings(), new CdnTimeoutSettings(), null);
        String json = adapter.toJson(data);
        CustomData back = adapter.fromJson(json);
        // The four settings classes have no members, so only the JSON and the valued fields compare.
        assertEquals(json, adapter.toJson(back));
        assertEquals(data.getLatencyProbeSettings(), back.getLatencyProbeSettings());
        assertEquals(data.getChunkExpirationProbingMs(), back.getChunkExpirationProbingMs());
    }
}
