package com.rennotec.android.widgets.evleria;

/**
 * Where the device draws its power from; stored by ordinal as "power_source".
 */
public enum PowerSource {
    BATTERY, AC_POWER, USB_POWER, WIRELESS, DESK_DOCK, CAR_DOCK
}
