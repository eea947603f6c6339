/*
 * Stand-in for com.datalogic.device.BootType of the Datalogic device SDK (a vendor jar that is not
 * served here). ch.idinfo.android.lib.C only names the type, when it reads SYSTEM.BOOT_TYPE, so it
 * has no constant.
 */
package com.datalogic.device;

public enum BootType {
}
