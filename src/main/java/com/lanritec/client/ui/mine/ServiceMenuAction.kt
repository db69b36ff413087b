/*
 * Returns a new lambda that calls the item's handler only when invoked.
 */
package com.lanritec.client.ui.mine

import androidx.compose.ui.graphics.vector.ImageVector

internal fun serviceMenuAction(item: Triple<String, ImageVector, () -> Unit>): () -> Unit {
    return { item.third() }
}
