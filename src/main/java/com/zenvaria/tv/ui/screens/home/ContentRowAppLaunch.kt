package com.zenvaria.tv.ui.screens.home

import android.content.Context

/** Runs the optional pre-launch callback, then launches the given app. */
internal class ContentRowAppLaunch(
    @JvmField val onBeforeAppLaunch: (() -> Unit)?,
    @JvmField val appContext: Context,
    @JvmField val packageName: String
) : Function0<Unit> {

    override fun invoke() {
        handleLaunch()
    }

    fun handleLaunch() {
        // The pre-launch callback may be null and runs first; launchApp runs whether or not it is
        // set.
        onBeforeAppLaunch?.invoke()
        launchApp(appContext, packageName)
    }
}
