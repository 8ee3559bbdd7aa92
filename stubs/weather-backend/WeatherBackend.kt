// Stand-in for the app's weather backend, a server that can't be had here. It answers the two
// calls WeatherApiClient makes, over real HTTP on 127.0.0.1, from the observations in
// weather_observations.json: current conditions, and hourly entries whose fxTime counts from the
// current hour. Answers are {"status":200,"data":…}; a missing location is 400, an unknown one 404.
package weatherbackend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class WeatherBackend private constructor(private val server: HttpServer) : AutoCloseable {

    private val locations = JSONObject(
        WeatherBackend::class.java.getResource("/weather_observations.json")!!.readText(),
    )

    /** The base URL that the app's base data carries as device.baseUrl. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/commonresource/ocean/getNowWeather") { exchange ->
            answer(exchange) { observed, _ -> observed.getJSONObject("now") }
        }
        server.createContext("/commonresource/ocean/getWeatherByHour") { exchange ->
            answer(exchange) { observed, content ->
                hourly(observed.getJSONArray("hours"), content.optInt("hours", 24))
            }
        }
        server.start()
    }

    private fun answer(exchange: HttpExchange, data: (JSONObject, JSONObject) -> Any) {
        val body = exchange.requestBody.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
        val content = JSONObject(body).optJSONObject("content") ?: JSONObject()
        val location = content.optString("location", "")
        val observed = locations.optJSONObject(location)
        val reply = when {
            location.isEmpty() -> JSONObject().put("status", 400).put("msg", "location required")
            observed == null -> JSONObject().put("status", 404).put("msg", "unknown location $location")
            else -> JSONObject().put("status", 200).put("data", data(observed, content))
        }
        val bytes = reply.toString().toByteArray(StandardCharsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(reply.getInt("status"), bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The first [hours] observed hours, each stamped with its time from the current hour on. */
    private fun hourly(observed: JSONArray, hours: Int): JSONArray {
        val time = Calendar.getInstance().apply {
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX", Locale.US)
        val out = JSONArray()
        for (i in 0 until minOf(hours, observed.length())) {
            out.put(JSONObject(observed.getJSONObject(i).toString()).put("fxTime", format.format(time.time)))
            time.add(Calendar.HOUR_OF_DAY, 1)
        }
        return out
    }

    override fun close() = server.stop(0)

    companion object {
        /** Starts on 127.0.0.1:[port]; 0 takes a free port. */
        fun start(port: Int = 0) = WeatherBackend(HttpServer.create(InetSocketAddress("127.0.0.1", port), 0))
    }
}
