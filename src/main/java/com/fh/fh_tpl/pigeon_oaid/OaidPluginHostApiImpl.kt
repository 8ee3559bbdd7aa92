/*
 * Returns the device OAID through the Umeng SDK's asynchronous listener, but only after privacy
 * consent. Without consent it succeeds at once with an empty string and never calls the SDK. A
 * null OAID from the SDK also becomes an empty string, and surrounding whitespace is trimmed.
 */
package com.fh.fh_tpl.pigeon_oaid

import android.content.Context
import com.fh.fh_tpl.MainApplication
import com.fh.fh_tpl.OaidPlugin
import com.fh.fh_tpl.OaidPluginHostApi
import com.fh.fh_tpl.privacy.PrivacyGate
import com.umeng.commonsdk.UMConfigure
import com.umeng.commonsdk.listener.OnGetOaidListener

class OaidPluginHostApiImpl(
    private val context: Context = MainApplication.context
) : OaidPluginHostApi {

    override fun getOaidPlugin(callback: (Result<OaidPlugin>) -> Unit) {
        if (!PrivacyGate.requireGranted("getOaidPlugin")) {
            callback(Result.success(OaidPlugin(oaid = "")))
            return
        }
        requestOaid(retryCount = 0, callback = callback)
    }

    private fun requestOaid(retryCount: Int, callback: (Result<OaidPlugin>) -> Unit) {
        UMConfigure.getOaid(
            context,
            object : OnGetOaidListener {
                override fun onGetOaid(oaid: String?) {
                    callback(Result.success(OaidPlugin(oaid = oaid?.trim().orEmpty())))
                }
            }
        )
    }

}
