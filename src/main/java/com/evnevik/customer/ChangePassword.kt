/*
 * Sends a password change request for the signed-in user and reports the outcome through Compose
 * state. The token comes from the session and goes out as a bearer header with the three password
 * fields. A success clears the fields, closes the dialog and sets both messages. A failure writes
 * only to passwordMessage.
 */
package com.evnevik.customer

import androidx.compose.runtime.MutableState
import com.evnevik.customer.models.ChangePasswordRequest
import com.evnevik.customer.network.NetworkModule
import com.evnevik.customer.storage.SessionManager

suspend fun changePassword(
    sessionManager: SessionManager,
    passwordMessage: MutableState<String>,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmNewPassword: MutableState<String>,
    showChangePasswordDialog: MutableState<Boolean>,
    message: MutableState<String>,
    isChangingPassword: MutableState<Boolean>
) {
    try {
        val token = sessionManager.getToken()

        // This returns early, but the finally block still runs, so isChangingPassword is cleared
        // here too.
        if (token.isBlank()) {
            passwordMessage.value = "Not logged in."
            return
        }

        val response = NetworkModule.apiService.changePassword(
            authorization = "Bearer $token",
            request = ChangePasswordRequest(
                current_password = currentPassword.value,
                new_password = newPassword.value,
                confirm_password = confirmNewPassword.value
            )
        )

        val body = response.body()

        if (response.isSuccessful && body != null && body.ok) {
            // The server's own message is preferred for the dialog. The general message always
            // gets the fixed success text.
            passwordMessage.value = body.message ?: "Password changed successfully."
            currentPassword.value = ""
            newPassword.value = ""
            confirmNewPassword.value = ""
            showChangePasswordDialog.value = false
            message.value = "Password changed successfully."
        } else {
            // The error body is only read on failure. orEmpty turns a missing body into "".
            val errorText = response.errorBody()?.string().orEmpty()

            // A parsed error field wins. For example, a 400 with no parsed body shows "Could not
            // change password. HTTP 400 " followed by the raw error text.
            passwordMessage.value =
                body?.error ?: "Could not change password. HTTP ${response.code()} $errorText"
        }
    } catch (e: Exception) {
        passwordMessage.value = "Connection error: ${e.message}"
    } finally {
        // This runs on success, failure, exception and the blank-token return alike.
        isChangingPassword.value = false
    }
}
