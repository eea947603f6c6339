/*
 * Stand-in for com.datalogic.device.info.SYSTEM of the Datalogic device SDK (a vendor jar that is
 * not served here). It answers as on a device that is not a Datalogic device: no boot type, no
 * barcode scanner type and no keyboard type, so ch.idinfo.android.lib.C.isDataLogicDevice() returns
 * false (ch.idinfo.android.stock.C reads KEYBOARD_TYPE only on a Datalogic device).
 */
package com.datalogic.device.info;

import com.datalogic.device.BootType;

public final class SYSTEM {

    public static final BootType BOOT_TYPE = null;

    /**
     * Read by lib.C through reflection only, and compared with null; typed Object for that reason.
     */
    public static final Object BARCODE_SCANNER_TYPE = null;

    public static final KeyboardType KEYBOARD_TYPE = null;

    private SYSTEM() {
    }
}
