package com.galrezo.unifiedplayer;

public final class R {
    private R() {}
}
