package com.evnevik.customer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil

/**
 * Draws [drawableRes] into a [width] x [height] bitmap for a map marker. Null when Google Maps
 * cannot make a descriptor, so the marker shows the default one.
 */
fun bitmapDescriptorFromDrawable(
    context: Context,
    @DrawableRes drawableRes: Int,
    width: Int,
    height: Int
): BitmapDescriptor? {
    val drawable = ContextCompat.getDrawable(context, drawableRes) ?: return null
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    drawable.setBounds(0, 0, width, height)
    drawable.draw(Canvas(bitmap))
    return try {
        BitmapDescriptorFactory.fromBitmap(bitmap)
    } catch (e: Exception) {
        null
    }
}

/** Decodes a route in the encoded-polyline format. */
fun decodePolyline(encoded: String): List<LatLng> = PolyUtil.decode(encoded)

/** "ON_ROUTE" reads "On route". */
fun bookingStatusLabel(status: String): String = readableCode(status)

/** "SEDAN" reads "Vehicle: Sedan". */
fun vehicleTypeLabel(vehicleType: String): String = "Vehicle: ${readableCode(vehicleType)}"

internal fun readableCode(code: String): String =
    code.trim().replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }
