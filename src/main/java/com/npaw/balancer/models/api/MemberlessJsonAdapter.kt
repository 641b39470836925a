/*
 * Lets a memberless class take part in Moshi parsing. A nested object of any shape is consumed in
 * full, so the enclosing reader stays in step.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

/**
 * The generated-style adapter of a settings class that has no members: it reads a JSON object,
 * skipping every key, and writes an empty one.
 */
abstract class MemberlessJsonAdapter<T>(private val create: () -> T) : JsonAdapter<T>() {
  override fun fromJson(reader: JsonReader): T? {
    // A value that is not an object, such as null or an array, makes beginObject throw.
    reader.beginObject()
    while (reader.hasNext()) {
      reader.skipName()
      reader.skipValue()
    }
    reader.endObject()
    return create()
  }

  override fun toJson(writer: JsonWriter, value_: T?) {
    // Matches Moshi's generated adapters: null is written only through nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.endObject()
  }
}
