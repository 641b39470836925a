package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class BolinaSettingsJsonAdapter : JsonAdapter<BolinaSettings>() {
  override fun toString(): String = "GeneratedJsonAdapter(BolinaSettings)"

  override fun fromJson(reader: JsonReader): BolinaSettings? {
    reader.beginObject()
    while (reader.hasNext()) {
      // BolinaSettings has no members, so every name is unknown: skip it.
      reader.skipName()
      reader.skipValue()
    }
    reader.endObject()
    return BolinaSettings()
  }

  override fun toJson(writer: JsonWriter, value_: BolinaSettings?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.endObject()
  }
}
