/*
 * Keeps the app language as Compose state, so composables reading it recompose on change, and
 * derives the matching locale.
 */
package com.prirenor.starlinktracker.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

object AppLang {

    var spanish by mutableStateOf(false)
    val locale: Locale get() = if (spanish) Locale("es", "PR") else Locale.US

}
