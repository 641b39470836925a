/*
 * Any JSON object under this type parses to a fresh BolinaSettings, with its contents discarded,
 * and writes back as {}.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonClass

/**
 * Read and written as a JSON object by BolinaSettingsJsonAdapter, below. Nothing reads any of its keys, so it has
 * no members.
 */
@JsonClass(generateAdapter = true)
class BolinaSettings

class BolinaSettingsJsonAdapter : MemberlessJsonAdapter<BolinaSettings>(::BolinaSettings)
