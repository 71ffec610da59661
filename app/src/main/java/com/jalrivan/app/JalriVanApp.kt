/*
 * Builds the app-wide AppContainer once in onCreate; reading container before then throws.
 */
package com.jalrivan.app

import android.app.Application

class JalriVanApp : Application() {
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
