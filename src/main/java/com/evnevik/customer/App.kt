/*
 * Holds the app's root navigation and the small shared pieces the screens are built from. App
 * keeps two remembered values: whether a session exists, and the plain string name of the screen
 * shown. It swaps between the logged-out screen, the home screen, and the profile, favourites and
 * tracking screens, each wrapped with a Back button. The form helpers bind text fields and chips
 * straight to MutableState objects owned by the caller, so the caller reads the value back when it
 * sends a request. loadProfile is the shared suspend call that fetches the profile and reports any
 * failure through a message state.
 */
package com.evnevik.customer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import com.evnevik.customer.models.PlacePrediction
import com.evnevik.customer.models.ProfileResponse
import com.evnevik.customer.network.NetworkModule
import com.evnevik.customer.storage.SessionManager
import com.evnevik.customer.ui.theme.EvnevikCustomerTheme
import com.evnevik.customer.ui.theme.EvnevikGold
import kotlinx.coroutines.launch

/**
 * The app's root: the logged-out screen without a session, else the signed-in home and the
 * screens it opens. A saved tracking booking (after a booking, or set by a push) opens tracking.
 */
@Composable
fun App() {
    EvnevikCustomerTheme {
        val context = LocalContext.current
        // One SessionManager is kept across recompositions and handed to every screen, so all of
        // them work from the same instance.
        val sessionManager = remember { SessionManager(context) }
        // Read from storage only at first composition; after that it changes only through
        // onLoginSuccess and the logout callback.
        var loggedIn by remember { mutableStateOf(sessionManager.isLoggedIn()) }
        // Starting screen: a stored tracking booking id above zero opens tracking first, and any
        // id of zero or less starts on home.
        var screen by remember {
            mutableStateOf(if (sessionManager.getTrackingBookingId() > 0) "tracking" else "home")
        }
        // Shared back action: every sub-screen's Back button and tracking's onDone come here, so
        // Back always returns to home rather than to the previous screen.
        val home = { screen = "home" }

        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(modifier = Modifier.safeDrawingPadding()) {
                // Without a session nothing else is composed, but screen keeps its value. Any name
                // other than profile, favourites or tracking falls through to HomeScreen, so an
                // unknown name from onOpen shows home. Logout clears the stored session before
                // flipping loggedIn.
                if (!loggedIn) {
                    LoggedOutScreen(sessionManager, onLoginSuccess = { loggedIn = true })
                } else when (screen) {
                    "profile" -> SubScreen(home) { ProfileScreen(sessionManager) }
                    "favourites" -> SubScreen(home) { FavouritesScreen(sessionManager) }
                    "tracking" -> SubScreen(home) { TrackingScreen(sessionManager, onDone = home) }
                    else -> HomeScreen(
                        sessionManager,
                        onOpen = { screen = it },
                        onLogout = {
                            sessionManager.clearSession()
                            loggedIn = false
                        }
                    )
                }
            }
        }
    }
}

/**
 * Puts a Back button above the content; App holds only one screen name, so this button is the only
 * way out of a sub-screen.
 */
@Composable
private fun SubScreen(onBack: () -> Unit, content: @Composable () -> Unit) {
    Column {
        TextButton(onClick = onBack) { Text("Back") }
        content()
    }
}

/** A scrolling screen column with the app's spacing. */
@Composable
fun ScreenColumn(content: @Composable () -> Unit) {
    // verticalScroll comes before padding, so the padding sits inside the scrolling area and
    // scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        content()
    }
}

/**
 * A single-line, full-width field bound to state: each keystroke writes into the caller's
 * MutableState. password only masks the shown text, and number only changes the keyboard and does
 * not filter what is entered, so callers still parse the text themselves.
 */
@Composable
fun Field(
    label: String,
    state: MutableState<String>,
    password: Boolean = false,
    number: Boolean = false
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Number else KeyboardType.Text),
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Shows nothing for blank or whitespace-only text, so a screen hides a message by blanking its
 * state.
 */
@Composable
fun Message(text: String) {
    if (text.isNotBlank()) Text(text, color = EvnevikGold)
}

/** One choice among [options], shown readable ("SEDAN" as "Sedan"). */
@Composable
fun Choices(options: List<String>, selected: MutableState<String>) {
    // A chip is selected only when selected.value equals the option exactly. A value not among the
    // options leaves no chip selected, and an empty list shows an empty row.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        options.forEach { option ->
            FilterChip(
                selected = selected.value == option,
                onClick = { selected.value = option },
                label = { Text(readableCode(option)) }
            )
        }
    }
}

/**
 * An address with place autocomplete: each change starts a debounced AddressSearchRequest, and
 * choosing a suggestion fills the address and keeps its place id.
 */
@Composable
fun AddressField(label: String, address: MutableState<String>, placeId: MutableState<String>) {
    // Launched searches run in this scope, which Compose cancels when the field leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // Counts the searches started. Each keystroke and each chosen suggestion raises it, and every
    // search is given both its own id and this shared counter.
    val searchRequestId = remember { mutableStateOf(0L) }
    val suggestions = remember { mutableStateOf<List<PlacePrediction>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }

    // Typing clears placeId, because the text no longer matches a chosen place. The next id is
    // stored before launch, so typing "a" then "b" starts searches with ids 1 and 2 and leaves the
    // counter at 2.
    OutlinedTextField(
        value = address.value,
        onValueChange = { text ->
            address.value = text
            placeId.value = ""
            val requestId = searchRequestId.value + 1
            searchRequestId.value = requestId
            loading.value = true
            scope.launch {
                AddressSearchRequest(requestId, text, searchRequestId, suggestions, error, loading).run()
            }
        },
        label = { Text(label) },
        supportingText = if (loading.value) ({ Text("Searching...") }) else null,
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    // Suggestions are plain clickable text rows under the field, not a dropdown.
    suggestions.value.forEach { prediction ->
        Text(
            text = prediction.description,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Setting the text here does not go through onValueChange, so no new search
                    // starts and the place id set next is not cleared.
                    address.value = prediction.description
                    // A prediction without a place id leaves placeId blank, just as typed text
                    // does.
                    placeId.value = prediction.place_id.orEmpty()
                    // A newer id makes any search still running leave the list alone.
                    searchRequestId.value += 1
                    suggestions.value = emptyList()
                    // The hint is cleared here too, so it does not stay on after a suggestion is
                    // chosen.
                    loading.value = false
                }
                .padding(8.dp)
        )
    }
    // Search errors appear under the suggestions.
    Message(error.value)
}

/** The customer's profile, or null with the reason in [message]. */
suspend fun loadProfile(sessionManager: SessionManager, message: MutableState<String>): ProfileResponse? {
    // A blank token stops before any network call. A successful status with ok true returns the
    // body, and anything else writes the server's error or the HTTP code into message.
    try {
        val token = sessionManager.getToken()
        if (token.isBlank()) {
            message.value = "Not logged in."
            return null
        }
        val response = NetworkModule.apiService.getCustomerProfile("Bearer $token")
        val body = response.body()
        // Both checks are needed: a 2xx response may still say ok false, and Retrofit gives a null
        // body for a non-2xx response.
        if (response.isSuccessful && body?.ok == true) return body
        message.value = body?.error ?: "Could not load profile. HTTP ${response.code()}"
    } catch (e: Exception) {
        // Any exception becomes a message rather than propagating, so callers need only the null
        // check.
        message.value = "Connection error: ${e.message}"
    }
    return null
}
