/*
 * Converts CustomData to and from a JSON object with Moshi, handing each nested settings object to
 * its own adapter, which is fetched from the Moshi instance when this adapter is built. Reading
 * walks the object's names once and keeps each recognised value in a local variable. A bit mask
 * records which of the six constructor parameters were present, and that mask then picks either
 * the plain constructor or Kotlin's defaults constructor. Writing emits all six keys in a fixed
 * order. The only mutable state is the cached reflective constructor.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CustomDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CustomData>() {
  /**
   * selectName returns a name's index in this list, or -1 for any other key, so the order here
   * must match the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("latencyProbe",
      "chunkExpirationProbingMs",
      "cdnBWEstimation", "bolina", "cdnTimeout", "diagnosticTool")

  private val latencyProbeSettingsAdapter: JsonAdapter<LatencyProbeSettings> =
      moshi.adapter(LatencyProbeSettings::class.java, emptySet(), "latencyProbeSettings")

  /**
   * The boxed Integer type lets this adapter yield null, so a JSON null for
   * chunkExpirationProbingMs is stored as null instead of failing.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(
      Int::class.javaObjectType, emptySet(), "chunkExpirationProbingMs")

  private val cdnBandwidthEstimationSettingsAdapter: JsonAdapter<CdnBandwidthEstimationSettings>
      = moshi.adapter(CdnBandwidthEstimationSettings::class.java, emptySet(),
      "cdnBandwidthEstimationSettings")

  private val bolinaSettingsAdapter: JsonAdapter<BolinaSettings> = moshi.adapter(
      BolinaSettings::class.java, emptySet(), "bolinaSettings")

  private val cdnTimeoutSettingsAdapter: JsonAdapter<CdnTimeoutSettings> =
      moshi.adapter(CdnTimeoutSettings::class.java, emptySet(), "cdnTimeoutSettings")

  /**
   * A JSON null for diagnosticTool is accepted here, unlike the four non-null settings groups,
   * whose null raises unexpectedNull.
   */
  private val nullableDiagnosticConfigSettingsAdapter: JsonAdapter<DiagnosticConfigSettings?> =
      moshi.adapter(DiagnosticConfigSettings::class.java, emptySet(),
          "diagnosticConfigSettings")

  /**
   * Filled on the first read that lacks some key. Volatile makes the cached value visible to other
   * threads, though two racing threads may each do the lookup once.
   */
  @Volatile
  private var constructorRef: Constructor<CustomData>? = null

  override fun toString(): String =
      buildString(32) {
        append("GeneratedJsonAdapter(").append("CustomData").append(')')
      }

  override fun fromJson(reader: JsonReader): CustomData? {
    reader.beginObject()
    // Starts with every bit set. Each recognised key clears its own bit, from bit 0 for
    // latencyProbe up to bit 5 for diagnosticTool, so a bit still set means the key was absent.
    var mask0 = -1
    var latencyProbeSettings: LatencyProbeSettings? = null
    var chunkExpirationProbingMs: Int? = null
    var cdnBandwidthEstimationSettings: CdnBandwidthEstimationSettings? = null
    var bolinaSettings: BolinaSettings? = null
    var cdnTimeoutSettings: CdnTimeoutSettings? = null
    var diagnosticConfigSettings: DiagnosticConfigSettings? = null
    // A repeated key overwrites the earlier value; its mask bit is simply cleared again.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null for this key throws a JsonDataException naming the property and
          // the JSON key; it does not fall back to the default.
          latencyProbeSettings = latencyProbeSettingsAdapter.fromJson(reader) ?: throw
          Util.unexpectedNull("latencyProbeSettings", "latencyProbe", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> { chunkExpirationProbingMs = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          cdnBandwidthEstimationSettings = cdnBandwidthEstimationSettingsAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("cdnBandwidthEstimationSettings",
                  "cdnBWEstimation", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          bolinaSettings = bolinaSettingsAdapter.fromJson(reader) ?: throw
          Util.unexpectedNull("bolinaSettings", "bolina", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          cdnTimeoutSettings = cdnTimeoutSettingsAdapter.fromJson(reader) ?: throw
          Util.unexpectedNull("cdnTimeoutSettings", "cdnTimeout", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 ->  {
          diagnosticConfigSettings = nullableDiagnosticConfigSettingsAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // An unknown key is consumed together with its whole value, nested objects included, so
          // the reader stays aligned on the next name.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing all six low bits of -1 leaves 0xffffffc0, which means every key appeared. The !!
    // cannot fail here, because each non-null branch either assigned its value or threw.
    if (mask0 == 0xffffffc0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      @Suppress("UNCHECKED_CAST")
      return CustomData(
          latencyProbeSettings!!,
          chunkExpirationProbingMs,
          cdnBandwidthEstimationSettings!!,
          bolinaSettings!!,
          cdnTimeoutSettings!!,
          diagnosticConfigSettings
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<CustomData> = this.constructorRef ?:
      CustomData::class.java.getDeclaredConstructor(
          LatencyProbeSettings::class.java,
          Int::class.javaObjectType,
          CdnBandwidthEstimationSettings::class.java,
          BolinaSettings::class.java,
          CdnTimeoutSettings::class.java,
          DiagnosticConfigSettings::class.java,
          Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Example: JSON holding only bolina and cdnTimeout clears bits 3 and 4, giving 0xffffffe7.
      // Bits 0, 1, 2 and 5 stay set, so the constructor ignores the nulls passed for those slots
      // and applies the declared defaults. The trailing null fills the marker parameter.
      return localConstructor.newInstance(
          latencyProbeSettings,
          chunkExpirationProbingMs,
          cdnBandwidthEstimationSettings,
          bolinaSettings,
          cdnTimeoutSettings,
          diagnosticConfigSettings,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: CustomData?) {
    // This adapter never writes a null CustomData itself; the nullSafe wrapper is what turns null
    // into JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every property is written, so values that came from defaults are emitted explicitly. Null
    // chunkExpirationProbingMs or diagnosticConfigSettings are kept or dropped according to the
    // writer's serializeNulls setting.
    writer.beginObject()
    writer.name("latencyProbe")
    latencyProbeSettingsAdapter.toJson(writer, value_.latencyProbeSettings)
    writer.name("chunkExpirationProbingMs")
    nullableIntAdapter.toJson(writer, value_.chunkExpirationProbingMs)
    writer.name("cdnBWEstimation")
    cdnBandwidthEstimationSettingsAdapter.toJson(writer, value_.cdnBandwidthEstimationSettings)
    writer.name("bolina")
    bolinaSettingsAdapter.toJson(writer, value_.bolinaSettings)
    writer.name("cdnTimeout")
    cdnTimeoutSettingsAdapter.toJson(writer, value_.cdnTimeoutSettings)
    writer.name("diagnosticTool")
    nullableDiagnosticConfigSettingsAdapter.toJson(writer, value_.diagnosticConfigSettings)
    writer.endObject()
  }
}
