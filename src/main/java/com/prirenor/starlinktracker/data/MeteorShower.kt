package com.prirenor.starlinktracker.data

/**
 * A yearly meteor shower: its radiant (J2000 right ascension and declination, degrees), its
 * zenithal hourly rate, and the date of the evening its peak night begins.
 */
data class MeteorShower(
    val id: String,
    private val nameEn: String,
    private val nameEs: String,
    /** Month (1-12) and day of the evening the peak night begins, local time. */
    val peakMonth: Int,
    val peakDay: Int,
    val ra: Double,
    val dec: Double,
    val zhr: Int,
    private val noteEn: String,
    private val noteEs: String,
) {
    // Read on every use, so a language change shows at once.
    val name: String get() = tr(nameEn, nameEs)
    val note: String get() = tr(noteEn, noteEs)
}
