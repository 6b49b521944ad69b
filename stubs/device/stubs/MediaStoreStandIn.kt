// Stand-in for the phone's media store (the `media` content provider), for running the app here:
// Robolectric has none, so the photos and videos the app saves would go nowhere. It keeps each item's
// columns under the collection it was added to and its file in a folder of its own, and answers
// inserts, updates, queries, deletes and the opening of the files, as the app and CameraX use them.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    /** The items by id: the collection each was added to, and its columns. */
    private val items = linkedMapOf<Long, Pair<Uri, ContentValues>>()
    private var lastId = 0L

    override fun onCreate() = true

    private fun item(uri: Uri) = items[ContentUris.parseId(uri)]?.second ?: throw IllegalArgumentException("no item $uri")

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = ++lastId
        items[id] = uri to ContentValues(values ?: ContentValues()).apply { put(MediaStore.MediaColumns._ID, id) }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        values?.let { item(uri).putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (items.remove(ContentUris.parseId(uri)) != null) 1 else 0

    /** The items of a collection, or the one item, oldest first. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val rows = items.values.filter { (collection, values) ->
            collection == uri || ContentUris.withAppendedId(collection, values.getAsLong(MediaStore.MediaColumns._ID)) == uri
        }.map { it.second }
        val columns = projection ?: rows.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    override fun getType(uri: Uri): String? = item(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        item(uri)
        val file = File(context!!.getDir("media", 0), ContentUris.parseId(uri).toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }
}
