package com.zenvaria.tv

import android.content.ContextWrapper
import android.content.res.Resources

// Wraps the activity so that resource lookups use the localized resources.
class LocalizedContext (activity: MainActivity, private val localizedRes: Resources) : ContextWrapper(activity) {
        /**
         * Only getResources is overridden, so every other context call still goes to the activity.
         */
        override fun getResources(): Resources = localizedRes
    }
