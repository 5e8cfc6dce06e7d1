/*
 * Sends the email and the current password to the login endpoint and reports the outcome through
 * message. A login succeeds only when the response is HTTP success, the body is non-null with ok
 * set, the token is not blank and a user is present. In that case the session is saved, the push
 * token is registered with that token and onLoginSuccess is called, in that order. isLoggingIn is
 * reset in finally on every path, including exceptions.
 */
package com.evnevik.customer

import androidx.compose.runtime.MutableState
import com.evnevik.customer.models.LoginRequest
import com.evnevik.customer.network.NetworkModule
import com.evnevik.customer.storage.SessionManager

/**
 * Customer login. [message] is shown on the login screen ("Login successful" or error).
 * [isLoggingIn] is cleared in finally.
 */
internal class LoginRequestRunner(
    private val cleanEmail: String,
    private val sessionManager: SessionManager,
    private val onLoginSuccess: () -> Unit,
    private val password: MutableState<String>,
    private val message: MutableState<String>,
    private val isLoggingIn: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            val response = NetworkModule.apiService.loginCustomer(
                LoginRequest(
                    email = cleanEmail,
                    password = password.value
                )
            )
            val body = response.body()

            if (response.isSuccessful && body != null && body.ok) {
                // orEmpty turns a null token into an empty string, so the blank check below
                // rejects both null and empty tokens.
                val token = body.token.orEmpty()
                val user = body.user

                if (token.isNotBlank() && user != null) {
                    // The session is stored first, so it already exists by the time onLoginSuccess
                    // runs.
                    sessionManager.saveSession(
                        token = token,
                        userId = user.id,
                        name = user.name,
                        email = user.email
                    )
                    registerCustomerPushToken(token)
                    message.value = "Login successful"
                    onLoginSuccess()
                } else {
                    message.value = "Login response missing token or user."
                }
            } else {
                // The server's own error text wins. "Login failed" is used only when the body or
                // its error is missing.
                message.value = body?.error ?: "Login failed"
            }
        } catch (e: Exception) {
            // An exception from the login call, saving the session or push registration lands
            // here. If the exception has no message, the text reads "Connection error: null".
            message.value = "Connection error: ${e.message}"
        } finally {
            isLoggingIn.value = false
        }
    }
}
