/*
 * Current conditions as strings; refresh stops when WeatherApiClient.getNow returns none.
 */
package com.cyletro.diaoyu.widget.data

data class NowWeather(
    val temp: String,
    val feelsLike: String,
    val icon: String,
    val text: String,
    val windDir: String,
    val windScale: String,
    val windSpeed: String,
    val pressure: String,
    val precip: String,
)
