package com.evnevik.customer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evnevik.customer.ui.theme.EvnevikCustomerTheme

@Composable
fun App() {
    EvnevikCustomerTheme {
        Text("Log in")
    }
}
