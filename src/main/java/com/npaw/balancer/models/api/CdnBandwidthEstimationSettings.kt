/*
 * Takes a JSON object of any shape, keeps none of its keys, and writes back an empty object,
 * through the shared memberless adapter.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonClass

/**
 * Read and written as a JSON object by CdnBandwidthEstimationSettingsJsonAdapter, below. Nothing reads any of its keys, so it has
 * no members.
 */
@JsonClass(generateAdapter = true)
class CdnBandwidthEstimationSettings

class CdnBandwidthEstimationSettingsJsonAdapter : MemberlessJsonAdapter<CdnBandwidthEstimationSettings>(::CdnBandwidthEstimationSettings)
