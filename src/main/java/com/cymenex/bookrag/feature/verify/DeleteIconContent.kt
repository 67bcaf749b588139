/*
 * Draws the delete icon for one document, tinted with the theme's muted onSurfaceVariant colour.
 */
package com.cymenex.bookrag.feature.verify

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class DeleteIconContent(
    private val document: VerificationDocument,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The content description includes the filename, so each row's delete icon is described by
        // the document it removes.
        Icon(
            Icons.Default.Delete, "Delete ${document.filename}",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
