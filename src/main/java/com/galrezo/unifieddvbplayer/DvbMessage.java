/*
 * A plain data holder with no behaviour; both fields stay null until whoever builds the message
 * sets them.
 */
package com.galrezo.unifieddvbplayer;

/**
 * A message from the DVB device, handed to PlayerListener.onDvbMessage. GroupPlayer writes it out
 * with Gson, so the public fields are what the app receives. type holds a message code, as the
 * GroupPlayer constants _AMIKO_FAKESTANDBY_UP ("3") and _AMIKO_PRG_LIST_CHG ("4") name them.
 */
public class DvbMessage {
    public String type;
    public String text;
}
