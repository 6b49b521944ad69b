package com.prirenor.starlinktracker.data

/** A reported issue: number, title, author, creation time, state, comment count, body and link. */
data class IssueReport(
    val number: Int,
    val title: String,
    val author: String,
    val created: Long,
    val open: Boolean,
    val comments: Int,
    val body: String,
    val url: String,
)
