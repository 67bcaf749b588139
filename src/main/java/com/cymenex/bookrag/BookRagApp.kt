/*
 * Holds the app-wide dependency container, built lazily on first access.
 */
package com.cymenex.bookrag

import android.app.Application

class BookRagApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
