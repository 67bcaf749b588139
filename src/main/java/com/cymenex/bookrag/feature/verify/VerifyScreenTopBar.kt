/*
 * Builds the Verify screen's top app bar, whose title, navigation and actions all depend on
 * whether openDocument is null. Without a document it offers paste and file-pick buttons; with one
 * it shows a back arrow that calls closeDocument, a provenance and status subtitle, and a
 * DocumentMenu. The caller owns the pasting and deleting states, and this bar only sets them,
 * never reading or resetting them.
 */
package com.cymenex.bookrag.feature.verify

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * TopAppBar is an experimental Material3 API, so this opt-in is required to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun VerifyScreenTopBar(
    pasting: MutableState<Boolean>,
    openDocument: VerificationDocument?,
    uiState: State<VerifyUiState>,
    pickFile: () -> Unit,
    deleting: MutableState<VerificationDocument?>,
    viewModel: VerifyViewModel,
) {
    TopAppBar(
        title = { VerifyScreenTitle(openDocument) },
        navigationIcon = {
            VerifyScreenNavigation(
                openDocument = openDocument,
                viewModel = viewModel,
            )
        },
        actions = {
            if (openDocument == null) {
                IconButton(
                    onClick = { pasting.value = true },
                    enabled = !uiState.value.isSubmitting,
                ) {
                    Icon(
                        imageVector = Icons.Filled.ContentPaste,
                        contentDescription = "Paste source text",
                    )
                }
                IconButton(
                    onClick = pickFile,
                    enabled = !uiState.value.isSubmitting,
                ) {
                    Icon(
                        imageVector = Icons.Filled.FileOpen,
                        contentDescription = "Open source file",
                    )
                }
            } else {
                DocumentMenu(
                    document = openDocument,
                    hasSentClaims = uiState.value.awaitingCrossCheck.isNotEmpty(),
                    onEdit = viewModel::open,
                    onResend = viewModel::resendAllClaims,
                    onDelete = { deleting.value = openDocument },
                )
            }
        },
    )
}

@Composable
private fun VerifyScreenTitle(openDocument: VerificationDocument?) {
    Column {
        Text(text = "Verify")
        // For provenance P and status S this gives "P • S"; with no document the fixed fallback
        // text is used instead.
        val subtitle = openDocument?.let { document -> "${document.provenance} • ${document.status}" }
            ?: "Compare extracted claims with sources"
        Text(
            text = subtitle,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun VerifyScreenNavigation(
    openDocument: VerificationDocument?,
    viewModel: VerifyViewModel,
) {
    // With no document the navigation slot stays empty, so no back arrow is shown.
    if (openDocument != null) {
        IconButton(
            onClick = viewModel::closeDocument,
            content = {
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = "Documents",
                )
            },
        )
    }
}
