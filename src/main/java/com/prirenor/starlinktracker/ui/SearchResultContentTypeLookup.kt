/*
 * Resolves a list index to the content type of the search result there.
 */
package com.prirenor.starlinktracker.ui

class SearchResultContentTypeLookup(private val contentType: (Any) -> Any?, private val items: List<SearchResult>) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
