package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class DiagnosticConfigSettingsJsonAdapter : JsonAdapter<DiagnosticConfigSettings>() {
  override fun toString(): String = "GeneratedJsonAdapter(DiagnosticConfigSettings)"

  override fun fromJson(reader: JsonReader): DiagnosticConfigSettings? {
    reader.beginObject()
    while (reader.hasNext()) {
      // DiagnosticConfigSettings has no members, so every name is unknown: skip it.
      reader.skipName()
      reader.skipValue()
    }
    reader.endObject()
    return DiagnosticConfigSettings()
  }

  override fun toJson(writer: JsonWriter, value_: DiagnosticConfigSettings?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.endObject()
  }
}
