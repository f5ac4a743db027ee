/*
 * Holds a reverse-geocoded place as a coarse name plus a detail line; toString joins them with " /
 * ".
 */
package com.jalnerio.frederic.roadsafetymate.business.logbook;

/**
 * Return type for reverse geo coder
 */
public class PlaceInfo {
    public String coarse="";
    public String detail="";
    public PlaceInfo(String _coarse, String _detail) {
        coarse=_coarse;
        detail=_detail;
    }
    @Override public String toString() { return coarse + " / " + detail;}
}
