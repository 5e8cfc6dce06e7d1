/*
 * Submits a new customer registration built from the trimmed form fields and writes the result to
 * registerMessage. On success the name, phone and email fields and the terms checkbox are reset so
 * the form starts empty. On failure the inputs stay for correction. The finally block drops the
 * isRegistering flag whether the call succeeds, fails or throws.
 */
package com.evnevik.customer

import androidx.compose.runtime.MutableState

import com.evnevik.customer.models.RegisterRequest
import com.evnevik.customer.network.NetworkModule

suspend fun registerAccount(
    registerFullName: MutableState<String>,
    registerPhone: MutableState<String>,
    registerEmail: MutableState<String>,
    registerMessage: MutableState<String>,
    agreeTerms: MutableState<Boolean>,
    isRegistering: MutableState<Boolean>
) {
    try {
        // Unlike the profile and favourite calls, no bearer token is passed here.
        val response = NetworkModule.apiService.registerCustomer(
            RegisterRequest(
                full_name = registerFullName.value.trim(),
                phone = registerPhone.value.trim(),
                email = registerEmail.value.trim()
            )
        )

        val body = response.body()

        // Success needs a 2xx status and ok == true, and the server's message takes precedence
        // over the default text.
        if (response.isSuccessful && body?.ok == true) {
            registerMessage.value =
                body.message ?: "Account created. Check your email to verify your email address and set your password."

            registerFullName.value = ""
            registerPhone.value = ""
            registerEmail.value = ""
            agreeTerms.value = false
        } else {
            registerMessage.value =
                body?.error ?: "Could not create account."
        }

    } catch (e: Exception) {
        registerMessage.value =
            "Connection error: ${e.message}"
    } finally {
        isRegistering.value = false
    }
}
