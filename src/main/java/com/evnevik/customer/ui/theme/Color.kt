/*
 * Brand colour constants, given as ARGB longs, shared by the light and dark schemes in Theme.kt.
 */
package com.evnevik.customer.ui.theme

import androidx.compose.ui.graphics.Color

val EvnevikDark = Color(0xFF070A12)
val EvnevikCard = Color(0xFF151B2B)
val EvnevikGold = Color(0xFFF3DC9A)
val EvnevikGoldDark = Color(0xFFC9A24D)
val EvnevikText = Color(0xFFFFFFFF)
val EvnevikMuted = Color(0xFFD1D5DB)
