/*
 * Two stateless Compose input widgets whose text comes entirely from the caller: edits are passed
 * up through a callback, and the field shows whatever value is passed back in. ChatInput pairs a
 * multi-line field with one circular action button. The button's icon, colour and enabled state
 * are all derived from the draft, isDictating, sendEnabled and micUnavailable, and a tap is routed
 * to either onSend or onMic. CompactField is a labelled single-line field that passes keyboard
 * options, keyboard actions and the visual transformation straight through to its text field.
 */
package com.cymenex.bookrag.feature.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The chat composer: a field that grows up to 6 lines, then scrolls internally; the action button is
 * a SEND arrow once the draft is non-blank and a microphone while it's blank, that STAYS visible while
 * dictating so the user can tap it to stop.
 *
 * Stateless — the draft/dictation state is owned by the caller.
 */
@Composable
fun ChatInput(
    draft: String,
    onDraft: (String) -> Unit,
    placeholder: String,
    isDictating: Boolean,
    sendEnabled: Boolean,
    micUnavailable: Boolean,
    onSend: () -> Unit,
    onMic: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    // Uses isNotBlank, so a whitespace-only draft such as "  " still shows the microphone, even
    // though the placeholder is already hidden.
    val showSend = draft.isNotBlank()
    // While dictating we always show Stop and never disable it; otherwise gate on the right precondition.
    val actionEnabled = when {
        // Branch order matters: a non-blank draft wins even while dictating, so the button then
        // shows Send, is gated by sendEnabled, and a tap calls onSend rather than onMic.
        showSend -> sendEnabled
        isDictating -> true
        // Only reached when the draft is blank and no dictation is running, so an unavailable
        // microphone never blocks Stop or Send.
        micUnavailable -> false
        else -> true
    }

    // Bottom alignment keeps the 46dp button level with the last line as the field grows toward
    // its six-line limit.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
        // ── Text field ────────────────────────────────────────────────
        Surface(
            modifier = Modifier.weight(1f),
            color = cs.surface,
            shape = RoundedCornerShape(24.dp),
            border = BorderStroke(1.dp, cs.outline.copy(alpha = 0.5f)),
        ) {
            // Each edit goes straight to onDraft; if the caller does not feed it back into draft,
            // typed text never appears.
            BasicTextField(
                value = draft,
                onValueChange = onDraft,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp),
                enabled = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = cs.onSurface),
                cursorBrush = SolidColor(cs.primary),
                singleLine = false,
                minLines = 1,
                maxLines = 6,
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // Checks isEmpty rather than isBlank, so typing a single space already
                        // removes the placeholder.
                        if (draft.isEmpty()) {
                            Text(placeholder, style = MaterialTheme.typography.bodyLarge, color = cs.onSurfaceVariant, maxLines = 1)
                        }
                        // Drawn after the placeholder, so the text and cursor render on top of it
                        // inside the same Box.
                        inner()
                    }
                },
            )
        }

        // ── Send / microphone button (never disappears while dictating) ──
        Box(
            modifier = Modifier
                .size(46.dp)
                .background(
                    when {
                        // The dimming alpha applies only outside dictation: an idle button with
                        // the microphone unavailable is drawn at 0.35, while an active button is
                        // drawn at 1.
                        isDictating -> cs.error // Stop is prominent
                        else -> cs.primary.copy(alpha = if (actionEnabled) 1f else 0.35f)
                    },
                    CircleShape,
                )
                .clickable(
                    enabled = actionEnabled,
                    role = Role.Button,
                    onClick = { if (showSend) onSend() else onMic() },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The tint follows the same isDictating test as the background, keeping the icon in
            // contrast with the error colour.
            val tint = if (isDictating) cs.onError else cs.onPrimary
            when {
                // The Send and Stop icons are 20dp, while the Mic icon is 22dp.
                showSend -> Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = tint, modifier = Modifier.size(20.dp))
                isDictating -> Icon(Icons.Filled.Stop, contentDescription = "Stop dictating", tint = tint, modifier = Modifier.size(20.dp))
                else -> Icon(Icons.Filled.Mic, contentDescription = "Speak your question", tint = tint, modifier = Modifier.size(22.dp))
            }
        }
    }
}

/** A compact labeled single-line text field. */
@Composable
fun CompactField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    val cs = MaterialTheme.colorScheme
    // The label sits above the bordered field, with a 4dp gap between them.
    Column(modifier, horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = cs.onSurfaceVariant)
        Surface(shape = RoundedCornerShape(10.dp), color = cs.surface, border = BorderStroke(1.dp, cs.outline.copy(alpha = 0.6f))) {
            // A visualTransformation such as password masking changes only what is drawn;
            // onValueChange still receives the unmasked text.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = cs.onSurface),
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                visualTransformation = visualTransformation,
                cursorBrush = SolidColor(cs.primary),
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(horizontal = 14.dp, vertical = 11.dp),
            )
        }
    }
}
