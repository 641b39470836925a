/*
 * One entry of the JSON list that setVodAssets parses with Gson, whose field names double as the
 * JSON keys.
 */
package com.galrezo.unifiedplayer;

/**
 * One external asset of a VOD item, as listed by setVodAssets. id is the key the player lists it
 * under (1000 and up).
 */
public class VodAsset {
    public enum AssetType { SUBTITLE_WEBVTT, SUBTITLE_SRT }

    public int id;
    public AssetType type;
    public String language;
    public String url;
    public String description;
}
