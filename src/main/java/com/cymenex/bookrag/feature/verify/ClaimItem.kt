/*
 * Renders one claim as a rounded, clickable card inside a lazy list, looking it up by index in
 * items. The card shows the claim text and then either a waiting note or a verdict badge,
 * optionally followed by a second-opinion line. Tapping the card passes the claim to onClaim.
 */
package com.cymenex.bookrag.feature.verify

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// LazyColumn item renderer for a claim.
internal class ClaimItem(
    private val items: List<Claim>,
    private val onClaim: (Claim) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be a valid position in items; an index outside the list throws.
        val claim = items[index]
        // The lambda captures this particular claim, so a click always reports the claim drawn at
        // this index.
        val onClick: () -> Unit = { onClaim(claim) }
        // The background comes before padding, so it fills the padded area, and clickable also
        // comes before padding, so the whole card responds to taps.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.surface,
                    RoundedCornerShape(12.dp)
                )
                .clickable(onClick = onClick)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Long claims are cut to four lines and end with an ellipsis.
            Text(
                claim.text,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis
            )
            // A null verification means the claim has not been checked yet; binding it to a local
            // lets the else branch use it as non-null.
            when (val verification = claim.verification) {
                null -> Text(
                    "Waiting to be checked…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )

                else -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    VerdictBadge(verification.verdict)
                    // The second-opinion text appears only when crossCheck is present.
                    verification.crossCheck?.let { crossCheck ->
                        val msg = if (crossCheck.agrees) "Second opinion agrees" else "Second opinion disagrees"
                        // A disagreement reuses the colour of the partially_supported verdict, and
                        // an agreement uses the muted theme colour.
                        val color =
                            if (crossCheck.agrees) MaterialTheme.colorScheme.onSurfaceVariant else verdictColor("partially_supported")
                        Text(
                            msg,
                            color = color,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
