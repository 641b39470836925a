package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class CdnTimeoutSettingsJsonAdapter : JsonAdapter<CdnTimeoutSettings>() {
  override fun toString(): String = "GeneratedJsonAdapter(CdnTimeoutSettings)"

  override fun fromJson(reader: JsonReader): CdnTimeoutSettings? {
    reader.beginObject()
    while (reader.hasNext()) {
      // CdnTimeoutSettings has no members, so every name is unknown: skip it.
      reader.skipName()
      reader.skipValue()
    }
    reader.endObject()
    return CdnTimeoutSettings()
  }

  override fun toJson(writer: JsonWriter, value_: CdnTimeoutSettings?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.endObject()
  }
}
