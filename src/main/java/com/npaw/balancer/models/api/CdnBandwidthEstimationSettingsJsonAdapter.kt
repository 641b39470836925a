package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class CdnBandwidthEstimationSettingsJsonAdapter : JsonAdapter<CdnBandwidthEstimationSettings>() {
  override fun toString(): String = "GeneratedJsonAdapter(CdnBandwidthEstimationSettings)"

  override fun fromJson(reader: JsonReader): CdnBandwidthEstimationSettings? {
    reader.beginObject()
    while (reader.hasNext()) {
      // CdnBandwidthEstimationSettings has no members, so every name is unknown: skip it.
      reader.skipName()
      reader.skipValue()
    }
    reader.endObject()
    return CdnBandwidthEstimationSettings()
  }

  override fun toJson(writer: JsonWriter, value_: CdnBandwidthEstimationSettings?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.endObject()
  }
}
