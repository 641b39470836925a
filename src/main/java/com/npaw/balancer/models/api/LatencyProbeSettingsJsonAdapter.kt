/*
 * Reads and writes LatencyProbeSettings as a JSON object with three millisecond Long fields, all
 * handled by one shared Long adapter. fromJson notes in a bit mask which of the three keys
 * appeared. When any key is missing, it passes that mask to Kotlin's defaults constructor so the
 * class's own defaults fill the gaps. toJson always emits all three keys in a fixed order.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LatencyProbeSettingsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<LatencyProbeSettings>() {
  /**
   * Indices 0 to 2 match the when branches in fromJson, so reordering this list means changing
   * those branches too.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("callTimeoutMilliseconds",
      "timeBetweenCallsMilliseconds", "timeBetweenBurstsMilliseconds")

  /**
   * The adapter uses the primitive long type, and a JSON null from it is turned into an error
   * below, so none of these fields accepts null.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(java.lang.Long.TYPE, emptySet(),
      "callTimeoutMilliseconds")

  @Volatile
  private var constructorRef: Constructor<LatencyProbeSettings>? = null

  override fun toString(): String =
      buildString(42) {
        append("GeneratedJsonAdapter(").append("LatencyProbeSettings").append(')')
      }

  override fun fromJson(reader: JsonReader): LatencyProbeSettings? {
    // Zero is only a placeholder: when a key is absent its bit stays set, and the constructor uses
    // the declared default instead of this value.
    var callTimeoutMilliseconds = 0L
    var timeBetweenCallsMilliseconds = 0L
    var timeBetweenBurstsMilliseconds = 0L
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          callTimeoutMilliseconds = longAdapter.fromJson(reader) ?: throw
          Util.unexpectedNull("callTimeoutMilliseconds",
              "callTimeoutMilliseconds", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          timeBetweenCallsMilliseconds = longAdapter.fromJson(reader) ?: throw
          Util.unexpectedNull("timeBetweenCallsMilliseconds",
              "timeBetweenCallsMilliseconds", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          timeBetweenBurstsMilliseconds = longAdapter.fromJson(reader) ?: throw
          Util.unexpectedNull("timeBetweenBurstsMilliseconds",
              "timeBetweenBurstsMilliseconds", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing bits 0, 1 and 2 from -1 gives 0xfffffff8, meaning all three keys were read.
    // Example: {"callTimeoutMilliseconds": 500} leaves 0xfffffffe, so the reflective path runs
    // with bits 1 and 2 set. It keeps the defaults for the two time-between values and uses 500
    // for the timeout.
    return if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      LatencyProbeSettings(
          callTimeoutMilliseconds,
          timeBetweenCallsMilliseconds,
          timeBetweenBurstsMilliseconds
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<LatencyProbeSettings> =
        this.constructorRef ?: LatencyProbeSettings::class.java.getDeclaredConstructor(
            java.lang.Long.TYPE,
            java.lang.Long.TYPE,
            java.lang.Long.TYPE,
            Integer.TYPE,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The mask fills the Integer.TYPE slot looked up above, and the trailing null fills the
      // marker parameter.
      localConstructor.newInstance(
          callTimeoutMilliseconds,
          timeBetweenCallsMilliseconds,
          timeBetweenBurstsMilliseconds,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: LatencyProbeSettings?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All three fields are always written, even when they equal the class defaults.
    writer.beginObject()
    writer.name("callTimeoutMilliseconds")
    longAdapter.toJson(writer, value_.callTimeoutMilliseconds)
    writer.name("timeBetweenCallsMilliseconds")
    longAdapter.toJson(writer, value_.timeBetweenCallsMilliseconds)
    writer.name("timeBetweenBurstsMilliseconds")
    longAdapter.toJson(writer, value_.timeBetweenBurstsMilliseconds)
    writer.endObject()
  }
}
