/*
 * Fragments whose shown logbook data can be refreshed through updateList.
 */
package com.jalnerio.frederic.roadsafetymate.fragment;

public interface LogBookUpdatableFragment
{
    public void updateList();
}
