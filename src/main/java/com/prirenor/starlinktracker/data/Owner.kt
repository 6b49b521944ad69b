/*
 * Holds an owner's code, flag and display name as plain values.
 */
package com.prirenor.starlinktracker.data

data class Owner(val code: String, val flag: String, val name: String)
