package com.prirenor.starlinktracker.data

import com.prirenor.starlinktracker.orbit.PassPredictor

/** In-app string picker following the user's chosen language (see [AppLang]). */
fun tr(en: String, es: String): String = if (AppLang.spanish) es else en

/** Compass direction for an azimuth; in Spanish, W (west) becomes O (oeste). */
fun dir(azimuthDeg: Double): String = PassPredictor.compass(azimuthDeg)
    .let { if (AppLang.spanish) it.replace('W', 'O') else it }
