/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.prirenor.starlinktracker.ui

object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
