/*
 * Integer codes for player states, plus a lookup that turns one exact code into a short readable
 * label.
 */
package com.galrezo.unifiedplayer;

public class PlayerState {
    /**
     * Codes 0x01 through 0x80 each set a different single bit.
     */
    public static final int NoMedia = 0x01;
    public static final int Playing = 0x02;
    public static final int Paused = 0x04;
    public static final int Stopped = 0x08;

    public static final int Loading = 0x10;
    public static final int ErrorState = 0x20;
    public static final int EndOfMedia = 0x40;
    public static final int UnknownStatus = 0x80;
    public static final int Locked = 0x0160;
    public static final int Parental = 0x0320;

    /**
     * Matches the whole value against each code, so a combination such as Playing plus Loading
     * (0x12) matches no case and returns HaveNoIdea; unknown values take the same path.
     */
    public static String getState(int state)
    {

        switch (state)
        {
            case NoMedia:
                return "NoMedia";

            case Playing:
                return "Playing";

            case Paused:
                return "Paused";

            case Stopped:
                return "Stopped";

            case Loading:
                return "Loading";

            case ErrorState:
                return "Error";

            case EndOfMedia:
                return "EndOfMedia";

            case UnknownStatus:
                return "Unknown";

            case Locked:
                return "Locked";

            case Parental:
                return "Parental";
        }

        return "HaveNoIdea";
    }

}
