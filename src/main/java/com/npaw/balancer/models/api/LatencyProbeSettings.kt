package com.npaw.balancer.models.api

import com.squareup.moshi.JsonClass

/**
 * The latency probe timings, in milliseconds. Each has a default, so CustomData can build one with
 * no arguments and LatencyProbeSettingsJsonAdapter can fill in keys the JSON leaves out.
 */
@JsonClass(generateAdapter = true)
data class LatencyProbeSettings(
    val callTimeoutMilliseconds : Long = 2000L,
    val timeBetweenCallsMilliseconds : Long = 1000L,
    val timeBetweenBurstsMilliseconds : Long = 60000L
)
