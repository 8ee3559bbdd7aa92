/*
 * One hourly forecast entry, every field kept as a string, as WeatherApiClient.getHourly returns.
 */
package com.cyletro.diaoyu.widget.data

data class HourWeather(
    val fxTime: String,
    val temp: String,
    val icon: String,
    val windDir: String,
    val windScale: String,
    val windSpeed: String,
    val pressure: String,
    val cloud: String,
    val pop: String,
    val precip: String,
)
