/*
 * Groups three strings into one value with value equality and copy.
 */
package com.prirenor.starlinktracker.ui

data class MapData(
    val satsJson: String,
    val trackJson: String,
    val selectedJson: String,
)
