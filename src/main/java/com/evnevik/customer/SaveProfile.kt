/*
 * Sends edited profile fields to the server with the stored bearer token. After a confirmed save,
 * it rewrites the local session with the trimmed name and email. The other fields go only to the
 * server. The finally block resets isSavingProfile on every path, including the early return when
 * no token is stored.
 */
package com.evnevik.customer

import androidx.compose.runtime.MutableState

import com.evnevik.customer.models.ProfileUpdateRequest
import com.evnevik.customer.network.NetworkModule
import com.evnevik.customer.storage.SessionManager

/**
 * passengersInt arrives already converted to an Int, and this function does no range check on it.
 */
suspend fun saveProfile(
    sessionManager: SessionManager,
    profileFullName: MutableState<String>,
    profilePhone: MutableState<String>,
    profileCompanyName: MutableState<String>,
    profilePreferredVehicleType: MutableState<String>,
    profileEmail: MutableState<String>,
    passengersInt: Int,
    profileMessage: MutableState<String>,
    isSavingProfile: MutableState<Boolean>
) {
    try {
        val token = sessionManager.getToken()

        if (token.isBlank()) {
            profileMessage.value = "Not logged in."
            return
        }

        // The preferred vehicle type is trimmed and upper-cased, so " van " is sent as "VAN".
        val response = NetworkModule.apiService.updateCustomerProfile(
            "Bearer $token",
            ProfileUpdateRequest(
                full_name = profileFullName.value.trim(),
                phone = profilePhone.value.trim(),
                company_name = profileCompanyName.value.trim(),
                preferred_vehicle_type = profilePreferredVehicleType.value.trim().uppercase(),
                default_passengers = passengersInt
            )
        )

        val body = response.body()

        if (response.isSuccessful && body?.ok == true) {
            // The same token and the existing user id are passed back, so only the locally stored
            // name and email change. The email comes from profileEmail, which is not part of the
            // update request.
            sessionManager.saveSession(
                token = token,
                userId = sessionManager.getUserId(),
                name = profileFullName.value.trim(),
                email = profileEmail.value.trim()
            )

            profileMessage.value = body.message ?: "Profile saved."
        } else {
            profileMessage.value = body?.error ?: "Could not save profile."
        }

    } catch (e: Exception) {
        profileMessage.value = "Connection error: ${e.message}"
    } finally {
        isSavingProfile.value = false
    }
}
