/*
 * Pairs one language identifier string with a list of keyword strings.
 */
package com.galrezo.unifiedplayer;

import java.util.ArrayList;

public class LanguageData {
    public String languageUid;
    public ArrayList<String> keywords;
}
