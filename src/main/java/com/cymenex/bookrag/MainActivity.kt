/*
 * Switches the whole screen between login and home by collecting the session's account: a null
 * account shows the login screen, and any other account shows Home with that account's email.
 */
package com.cymenex.bookrag

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.cymenex.bookrag.core.ui.BookRagTheme
import com.cymenex.bookrag.feature.auth.LoginScreen
import com.cymenex.bookrag.feature.auth.LoginViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast throws ClassCastException unless the running Application is a BookRagApp.
        val container = (application as BookRagApp).container
        setContent {
            BookRagTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Collected lifecycle-aware, so sign-in or sign-out recomposes this branch
                    // without restarting the activity.
                    val account by container.session.account.collectAsStateWithLifecycle()
                    if (account == null) {
                        // The factory passes in the shared auth API, and viewModel() keeps one
                        // LoginViewModel per owner across recompositions and configuration
                        // changes.
                        val vm: LoginViewModel = viewModel(
                            factory = viewModelFactory { initializer { LoginViewModel(container.auth) } },
                        )
                        LoginScreen(vm, container.server)
                    } else {
                        // The !! cannot fail here because the null case took the other branch.
                        Home(container, account!!.email)
                    }
                }
            }
        }
    }
}
