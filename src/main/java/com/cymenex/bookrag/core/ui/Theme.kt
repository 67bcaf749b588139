package com.cymenex.bookrag.core.ui

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.cymenex.bookrag.R

@Composable
fun BookRagTheme(content: @Composable () -> Unit) {
    val ground = colorResource(R.color.ground)
    MaterialTheme(
        colorScheme = lightColorScheme(primary = colorResource(R.color.brand), background = ground, surface = Color.White, surfaceContainerLow = ground),
        content = content,
    )
}

/** Text-button colours for a quiet action. */
@Composable
fun plainTextButton(): ButtonColors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface)
