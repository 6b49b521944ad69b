/*
 * Holds one launch's fields, with net held as a Long.
 */
package com.prirenor.starlinktracker.data

data class Launch(
    val id: String,
    val name: String,
    val net: Long,
    val status: String,
    val pad: String,
    val location: String
)
