/*
 * Renders one entry of items, chosen by index, as a bullet-prefixed text row with 4 dp of vertical
 * padding.
 */
package com.prirenor.starlinktracker.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.LazyBulletItem(items: List<String>, index: Int) {
    val item = items[index]
    Text("\u2022  " + item, Modifier.padding(vertical = 4.dp))
}
