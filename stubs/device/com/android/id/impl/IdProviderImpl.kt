// Stand-in for the id provider that a Xiaomi phone's system offers, a part of the device that can't
// be had here. Umeng's SDK loads it by reflection on a Xiaomi device and asks it for the OAID. This
// device makes its OAID once and keeps it; it offers no UDID, VAID or AAID. Compiled with the tests only.
package com.android.id.impl

import android.content.Context
import java.util.UUID

class IdProviderImpl {

    fun getUDID(context: Context): String? = null

    fun getOAID(context: Context): String? = oaid

    fun getVAID(context: Context): String? = null

    fun getAAID(context: Context): String? = null

    private companion object {
        val oaid: String = UUID.randomUUID().toString().replace("-", "").take(16)
    }
}
