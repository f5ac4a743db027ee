package com.jalnerio.frederic.roadsafetymate.activity;

/**
 * An activity that can tell whether it is in the foreground (PurchaseHelper shows its dialog only then).
 */
public interface CorpActivityControlled {
    boolean isRunning();
}
