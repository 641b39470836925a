/*
 * Maps the server's custom configuration object to typed settings; nested groups default to their
 * no-argument instances, while the probing interval and diagnostic settings stay null when
 * missing.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi reads and writes this class through CustomDataJsonAdapter, so JSON key names come from the
 * Json annotations below.
 */
@JsonClass(generateAdapter = true)
data class CustomData(
    @Json(name = "latencyProbe")
    val latencyProbeSettings : LatencyProbeSettings = LatencyProbeSettings(),
    val chunkExpirationProbingMs : Int? = null,
    @Json(name = "cdnBWEstimation")
    val cdnBandwidthEstimationSettings : CdnBandwidthEstimationSettings = CdnBandwidthEstimationSettings(),
    @Json(name = "bolina")
    val bolinaSettings : BolinaSettings = BolinaSettings(),
    @Json(name = "cdnTimeout")
    val cdnTimeoutSettings : CdnTimeoutSettings = CdnTimeoutSettings(),
    @Json(name = "diagnosticTool")
    val diagnosticConfigSettings : DiagnosticConfigSettings? = null
)
