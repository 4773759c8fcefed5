/*
 * Gathers app-wide constants: a Bluetooth enable request code, handler message kinds numbered 1 to
 * 6, two more codes numbered 7 and 8, and a service UUID parsed once from its string form.
 */
package com.telvotro.cwartist.cwsimulation;

import android.os.ParcelUuid;

public class Constants {
    public static final int REQUEST_ENABLE_BT = 1;

    // Handler message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_READCLEAN = 6;

    public static final int R_HEX2STRING = 7;
    public static final int R_STRING2HEX = 8;

    public static final ParcelUuid Service_UUID = ParcelUuid
            .fromString("0000b81d-0000-1000-8000-00805f9b34fb");

}
