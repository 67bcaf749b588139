package com.cymenex.bookrag.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** [SourcePicker]'s "All" button label, e.g. "All " followed by [noun]. */
internal class SourcePickerAllLabel(private val noun: String) : @Composable (RowScope) -> Unit {
    /**
     * Invoked as the RowScope receiver of the "All" button's content; the scope is unused.
     */
    @Composable
    override fun invoke(scope: RowScope) {
        Text("All $noun")
    }
}
