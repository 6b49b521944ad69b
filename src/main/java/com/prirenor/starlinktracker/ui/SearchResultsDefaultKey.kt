package com.prirenor.starlinktracker.ui

// Default content type for search result items: none.
object SearchResultsDefaultKey : (Any?) -> Any? { override fun invoke(it: Any?): Any? = null }
