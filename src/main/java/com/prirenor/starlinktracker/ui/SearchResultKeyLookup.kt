/*
 * Resolves a list index to the key of the search result there.
 */
package com.prirenor.starlinktracker.ui

class SearchResultKeyLookup(private val key: (SearchResult) -> Any, private val items: List<SearchResult>) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
