package com.prirenor.starlinktracker.ui

// Default content type for search result items: none.
object SearchResultsDefaultKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
