/*
 * Offers login and account creation on one scrolling screen. Each form has its own fields, message
 * and busy flag, so one form's progress or failure does not touch the other. Each button sets its
 * busy flag before launching a helper that is given that same flag.
 */
package com.evnevik.customer

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import com.evnevik.customer.storage.SessionManager
import kotlinx.coroutines.launch

/** Log in, or create an account. */
@Composable
fun LoggedOutScreen(sessionManager: SessionManager, onLoginSuccess: () -> Unit) {
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val isLoggingIn = remember { mutableStateOf(false) }

    val registerFullName = remember { mutableStateOf("") }
    val registerPhone = remember { mutableStateOf("") }
    val registerEmail = remember { mutableStateOf("") }
    val registerMessage = remember { mutableStateOf("") }
    val agreeTerms = remember { mutableStateOf(false) }
    val isRegistering = remember { mutableStateOf(false) }

    ScreenColumn {
        Text("Excellent Cabs", style = MaterialTheme.typography.headlineSmall)
        Field("Email", email)
        Field("Password", password, password = true)
        // The email is trimmed before it is passed; the password goes as its state object,
        // untrimmed.
        Button(
            onClick = {
                isLoggingIn.value = true
                scope.launch {
                    // Only the runner is given onLoginSuccess, so this is the only path on this
                    // screen that switches App to the signed-in view.
                    LoginRequestRunner(
                        email.value.trim(), sessionManager, onLoginSuccess, password, message, isLoggingIn
                    ).run()
                }
            },
            enabled = !isLoggingIn.value
        ) { Text("Log in") }
        Message(message.value)

        Text("New customer", style = MaterialTheme.typography.titleMedium)
        Field("Full name", registerFullName)
        Field("Phone", registerPhone)
        Field("Email address", registerEmail)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = agreeTerms.value, onCheckedChange = { agreeTerms.value = it })
            Text("I agree to the terms and conditions")
        }
        // registerAccount gets neither sessionManager nor onLoginSuccess, so creating an account
        // leaves the user on this screen.
        Button(
            onClick = {
                isRegistering.value = true
                scope.launch {
                    registerAccount(
                        registerFullName, registerPhone, registerEmail, registerMessage, agreeTerms, isRegistering
                    )
                }
            },
            enabled = agreeTerms.value && !isRegistering.value
        ) { Text("Create account") }
        Message(registerMessage.value)
    }
}
