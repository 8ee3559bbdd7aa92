/*
 * Binds two native APIs to Flutter method channels named after their interfaces. setUp installs a
 * handler on the given messenger; the handler reads the method name and arguments, calls the
 * implementation and answers through reply, which turns a Result into success or error.
 * setUpChannel catches exceptions thrown while a call is handled and answers them as errors, so
 * malformed arguments come back to Dart as errors. setUp has to run on the engine's messenger
 * before Dart calls in.
 */
package com.fh.fh_tpl

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 宿主 API（Dart 侧定义，Android 侧实现）：地图导航与 OAID。
 * 每个 API 在以其名称命名的通道上应答；失败以 error 回传。
 */
enum class MapNavApp(val raw: Long) {
    /**
     * raw is the value on the wire in both directions: Dart sends it as the app argument, and
     * getInstalledMapApps answers with a list of these values.
     */
    AMAP(0),
    BAIDU(1),
    TENCENT(2),
    HUAWEI(3);

    companion object {
        /**
         * An unknown raw value gives null, which the !! in openNavigation turns into an exception
         * that is answered as an error.
         */
        fun ofRaw(raw: Long): MapNavApp? = values().firstOrNull { it.raw == raw }
    }
}

/** 目的地：GCJ-02 坐标与名称。 */
data class MapNavigationRequest(
    val latitude: Double,
    val longitude: Double,
    val destinationName: String,
)

data class OaidPlugin(val oaid: String)

interface MapNavigationHostApi {
    fun getInstalledMapApps(): List<Long>
    fun openNavigation(app: MapNavApp, request: MapNavigationRequest, callback: (Result<Boolean>) -> Unit)

    companion object {
        const val CHANNEL_NAME = "MapNavigationHostApi"

        fun setUp(binaryMessenger: BinaryMessenger, api: MapNavigationHostApi) {
            setUpChannel(binaryMessenger, CHANNEL_NAME) { call, result ->
                when (call.method) {
                    "getInstalledMapApps" -> result.success(api.getInstalledMapApps())
                    "openNavigation" -> {
                        // Arguments are read as Number because the channel codec may deliver a
                        // Dart integer as Int or Long; a missing app, latitude or longitude throws
                        // and is answered as an error.
                        val app = MapNavApp.ofRaw(call.argument<Number>("app")!!.toLong())!!
                        val request = MapNavigationRequest(
                            latitude = call.argument<Number>("latitude")!!.toDouble(),
                            longitude = call.argument<Number>("longitude")!!.toDouble(),
                            destinationName = call.argument<String>("destinationName") ?: "",
                        )
                        // The implementation may call back later; reply sends the Boolean
                        // unchanged.
                        api.openNavigation(app, request) { reply(result, it) { ok -> ok } }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }
}

interface OaidPluginHostApi {
    fun getOaidPlugin(callback: (Result<OaidPlugin>) -> Unit)

    companion object {
        const val CHANNEL_NAME = "OaidPluginHostApi"

        fun setUp(binaryMessenger: BinaryMessenger, api: OaidPluginHostApi) {
            setUpChannel(binaryMessenger, CHANNEL_NAME) { call, result ->
                when (call.method) {
                    "getOaidPlugin" -> api.getOaidPlugin { reply(result, it) { p -> mapOf("oaid" to p.oaid) } }
                    else -> result.notImplemented()
                }
            }
        }
    }
}

/** Exceptions thrown by the api are answered as errors. */
private fun setUpChannel(
    messenger: BinaryMessenger,
    name: String,
    handle: (MethodCall, MethodChannel.Result) -> Unit,
) {
    MethodChannel(messenger, name).setMethodCallHandler(object : MethodChannel.MethodCallHandler {
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            try {
                handle(call, result)
            } catch (e: Exception) {
                // The error code is the exception's simple class name, sent with its message and
                // no details.
                result.error(e.javaClass.simpleName, e.message, null)
            }
        }
    })
}

/**
 * Failures are encoded the same way as thrown exceptions: the simple class name as the code, then
 * the message, with no details.
 */
private fun <T> reply(result: MethodChannel.Result, value: Result<T>, encode: (T) -> Any?) {
    value.fold(
        onSuccess = { result.success(encode(it)) },
        onFailure = { result.error(it.javaClass.simpleName, it.message, null) },
    )
}
