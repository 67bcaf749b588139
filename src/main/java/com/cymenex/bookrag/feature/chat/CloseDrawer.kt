/*
 * Closes the drawer, suspending through its animation, so callers must launch it in a coroutine.
 */
package com.cymenex.bookrag.feature.chat

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
