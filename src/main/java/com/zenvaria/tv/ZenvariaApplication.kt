/*
 * Application class whose Hilt annotation makes it the app's dependency-injection root.
 */
package com.zenvaria.tv

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class ZenvariaApplication : Hilt_ZenvariaApplication()
