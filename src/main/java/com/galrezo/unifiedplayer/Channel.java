/*
 * Mutable data holder for one channel, with public fields and no behaviour.
 */
package com.galrezo.unifiedplayer;

public class Channel {


    public enum chType { HLS, MCAST, DVB, MPEGTS_OTT, MPEGTS_FILE, MP4_FILE};
    public chType type;
    public int medType;

    public enum drmTypes { NONE, WIDEVINE_OTT, VERIMATRIX_OTT, VERIMATRIX_IPTV, VERIMATRIX_DVB};
    /**
     * Starts as NONE; every other field starts null or zero until assigned.
     */
    public drmTypes drmType = drmTypes.NONE;


    public String name;
    public String url;
    public String drmUrl;
    public String uid;
    public String id;
    public String progNo;
    public String audioLang;
    public String subLang;
    public int autoSwitchGap;



}
