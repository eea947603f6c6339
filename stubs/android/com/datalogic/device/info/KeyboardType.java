/*
 * Stand-in for com.datalogic.device.info.KeyboardType of the Datalogic device SDK (a vendor jar
 * that is not served here). ch.idinfo.android.stock.C compares SYSTEM.KEYBOARD_TYPE with NONE, the
 * one constant it names.
 */
package com.datalogic.device.info;

public enum KeyboardType {
    NONE
}
