/*
 * Holds one badge's texts and counter; it is unlocked once progress reaches goal.
 */
package com.prirenor.starlinktracker.data

data class Achievement(
    val id: String,
    val emoji: String,
    val title: String,
    val description: String,
    val progress: Int,
    val goal: Int,
) {
    val unlocked: Boolean get() = progress >= goal
}
