package com.prirenor.starlinktracker.ui

/**
 * Always returns null, so every item reports the same content type.
 */
internal object DefaultContentTypeFunction : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? {
        return null
    }
}
