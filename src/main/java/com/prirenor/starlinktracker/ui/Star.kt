/*
 * Plain data holder of five Floats with value-based equality and copy.
 */
package com.prirenor.starlinktracker.ui

internal data class Star(val x: Float, val y: Float, val r: Float, val a: Float, val phase: Float)
