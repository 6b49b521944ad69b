package com.prirenor.starlinktracker.data

/**
 * One person in space right now. [daysInSpace] comes from the API's ISO-8601 duration
 * ("P77D"). [flag] is a regional-indicator emoji built from the astronaut's nationality.
 */
data class CrewMember(
    val name: String,
    val agency: String,   // e.g. "NASA", "CSA"
    val flag: String,
    val role: String,     // e.g. "Commander", "Flight Engineer"
    val daysInSpace: Int?,
)
