/*
 * Stores the application context in a process-wide property during onCreate; reading context
 * before that throws UninitializedPropertyAccessException, and only this class can assign it.
 */
package com.fh.fh_tpl

import android.app.Application
import android.content.Context

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        /** 进程级 Context，供无 Activity 的宿主 API（如 OAID）使用。 */
        lateinit var context: Context
            private set
    }
}
