/*
 * Holds one entry of the location list as strings. LocationListAdapter matches name against the
 * search text and tags each row with code and premium.
 */
package com.alvolia.android.dating.doodoo.Common;

/**
 * One location of the location list. premium "0" is open to every member; any other value only
 * to premium members.
 */
public final class LocationItem {

    String code;
    String name;
    String premium;

    public LocationItem(String code, String name, String premium) {

        this.code = code;
        this.name = name;
        this.premium = premium;
    }
}
