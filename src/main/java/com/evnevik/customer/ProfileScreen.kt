/*
 * Edits the customer's own profile and changes the password. The fields start empty and are filled
 * once from loadProfile; the email is shown read-only, and the vehicle chips use the bookable
 * types from the same response. Save hands the field states and a parsed passenger count to
 * saveProfile. The password dialog is a separate flow: changePassword receives the dialog's own
 * message, its visibility flag and the screen-level message.
 */
package com.evnevik.customer

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.evnevik.customer.storage.SessionManager
import kotlinx.coroutines.launch

/** The customer's profile, saved with saveProfile, and the change-password dialog. */
@Composable
fun ProfileScreen(sessionManager: SessionManager) {
    val scope = rememberCoroutineScope()
    val profileFullName = remember { mutableStateOf("") }
    val profilePhone = remember { mutableStateOf("") }
    val profileCompanyName = remember { mutableStateOf("") }
    val profilePreferredVehicleType = remember { mutableStateOf("") }
    val profileEmail = remember { mutableStateOf("") }
    // Holds 1 until the profile loads, the same fallback used for a missing default.
    val profilePassengers = remember { mutableStateOf("1") }
    val vehicleTypes = remember { mutableStateOf(emptyList<String>()) }
    val profileMessage = remember { mutableStateOf("") }
    val isSavingProfile = remember { mutableStateOf(false) }

    val showChangePasswordDialog = remember { mutableStateOf(false) }
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmNewPassword = remember { mutableStateOf("") }
    val passwordMessage = remember { mutableStateOf("") }
    // Shown in the main column, so it stays visible after the dialog closes; passwordMessage shows
    // only inside the dialog.
    val message = remember { mutableStateOf("") }
    val isChangingPassword = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // On failure the reason goes to profileMessage, under the Save button, and every field
        // stays empty.
        val profile = loadProfile(sessionManager, profileMessage) ?: return@LaunchedEffect
        vehicleTypes.value = profile.bookable_vehicle_types.orEmpty()
        profile.user?.let { user ->
            profileFullName.value = user.full_name.orEmpty()
            profilePhone.value = user.phone.orEmpty()
            profileCompanyName.value = user.company_name.orEmpty()
            profilePreferredVehicleType.value = user.preferred_vehicle_type.orEmpty()
            profileEmail.value = user.email.orEmpty()
            // A missing default count falls back to 1, matching the initial value.
            profilePassengers.value = (user.default_passengers ?: 1).toString()
        }
    }

    ScreenColumn {
        Text("Profile", style = MaterialTheme.typography.headlineSmall)
        Text("Email: ${profileEmail.value}")
        Field("Full name", profileFullName)
        Field("Phone", profilePhone)
        Field("Company", profileCompanyName)
        Text("Preferred vehicle")
        Choices(vehicleTypes.value, profilePreferredVehicleType)
        Field("Default passengers", profilePassengers, number = true)
        Button(
            onClick = {
                isSavingProfile.value = true
                scope.launch {
                    // Blank or non-numeric passengers are sent as 1: "2 " trims to 2, and "two"
                    // becomes 1.
                    saveProfile(
                        sessionManager, profileFullName, profilePhone, profileCompanyName,
                        profilePreferredVehicleType, profileEmail, profilePassengers.value.trim().toIntOrNull() ?: 1,
                        profileMessage, isSavingProfile
                    )
                }
            },
            enabled = !isSavingProfile.value
        ) { Text("Save profile") }
        Message(profileMessage.value)
        TextButton(onClick = { showChangePasswordDialog.value = true }) { Text("Change password") }
        Message(message.value)
    }

    // Closing only hides the dialog; the typed passwords stay in state and show again the next
    // time it opens.
    if (showChangePasswordDialog.value) {
        AlertDialog(
            onDismissRequest = { showChangePasswordDialog.value = false },
            title = { Text("Change password") },
            text = {
                Column {
                    Field("Current password", currentPassword, password = true)
                    Field("New password", newPassword, password = true)
                    Field("Confirm new password", confirmNewPassword, password = true)
                    Message(passwordMessage.value)
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        isChangingPassword.value = true
                        scope.launch {
                            changePassword(
                                sessionManager, passwordMessage, currentPassword, newPassword, confirmNewPassword,
                                showChangePasswordDialog, message, isChangingPassword
                            )
                        }
                    },
                    enabled = !isChangingPassword.value
                ) { Text("Change") }
            },
            dismissButton = {
                TextButton(onClick = { showChangePasswordDialog.value = false }) { Text("Close") }
            }
        )
    }
}
