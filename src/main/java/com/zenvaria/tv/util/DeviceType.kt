package com.zenvaria.tv.util

import androidx.compose.runtime.staticCompositionLocalOf

/** The kind of device the UI is laid out for. */
enum class DeviceType {
    TV,
    PHONE;

    /** Touch devices get touch layouts instead of D-pad focus handling. */
    fun isTouchDevice(): Boolean = this != TV
}

/** Device type for the whole UI tree; TV unless the activity provides another. */
val LocalDeviceType = staticCompositionLocalOf { DeviceType.TV }
