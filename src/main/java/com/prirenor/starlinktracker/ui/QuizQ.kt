/*
 * Immutable quiz question with a prompt, options, integer answer and explanation.
 */
package com.prirenor.starlinktracker.ui

data class QuizQ(val prompt: String, val options: List<String>, val answer: Int, val explain: String)
