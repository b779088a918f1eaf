/*
 * Builds Google Maps marker icons from a vector drawable tinted by a rating. getMarker renders the
 * circle drawable through getBitmapFromVectorDrawable, which sizes a bitmap, colours the drawable
 * with getColor, can add a ring in the centre, and wraps the result as a BitmapDescriptor.
 */
package com.obnefen.treasuretracker.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Build

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.obnefen.treasuretracker.R

class BitmapUtils {
    companion object{

        /**
         * Each step of the argument adds 2 to red and takes 6 from green and 12 from blue: 0 gives
         * (230, 220, 215) and 10 gives (250, 160, 95). Components stay within 0 to 255 for
         * arguments from 0 to 12.5.
         */
        fun getColor(rating: Double): Int{

             return Color.rgb((230 + 2 * rating).toInt(), (220 - 6 * rating).toInt(), (215 - 12 * rating).toInt());
        }
     fun getBitmapFromVectorDrawable(
        context: Context?,
        drawableId: Int,
        rating: Double,
        drawCenterPoint: Boolean,
        isSmall: Boolean = false
    ): Bitmap? {
        var drawable = ContextCompat.getDrawable(context!!, drawableId)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) drawable = DrawableCompat.wrap(drawable!!).mutate()
        // isSmall shrinks both sides by 1.5, so a 48 by 48 drawable gives a 32 by 32 bitmap; toInt
        // truncates any fraction.
        val division: Float = if(isSmall) 1.5f else 1f
        val bitmap = Bitmap.createBitmap(
            (drawable!!.intrinsicWidth / division).toInt(),
            (drawable.intrinsicHeight / division).toInt(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // The rating is doubled first, so a rating of 5 yields (250, 160, 95).
        val color = getColor(rating*2)
        // The bitmap is already scaled down, so the drawable fills all of it.
        drawable.setBounds(
            0,
            0,
            canvas.width,
            canvas.height
        )
        // SRC_ATOP paints the colour only over the drawable's own pixels, keeping its shape and
        // transparency; the BlendMode form is available from API 29.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                drawable.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
            }else{
                @Suppress("DEPRECATION")
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
        drawable.draw(canvas)
         if(drawCenterPoint){
             val paint  = Paint()
             paint.color = ContextCompat.getColor(context,R.color.black_fifty_transp)
             // Setting alpha after the colour replaces the colour's own alpha with 100 out of 255.
             paint.alpha = 100
             paint.style = Paint.Style.STROKE
             paint.isAntiAlias = true//true anti-aliased...nicer gradient
             paint.strokeWidth = canvas.width/12f
             // The ring is centred on the drawn area, with radius height/2.8 and stroke width
             // width/12.
             canvas.drawCircle(canvas.width.toFloat()/2, canvas.height/2f, canvas.height/2.8f, paint)
         }

        return bitmap
    }

     fun getMarker(ctx: Context, rating: Double, isFromUser: Boolean, isSmall: Boolean = false): BitmapDescriptor {
        val icon = getBitmapFromVectorDrawable(
            ctx,
            R.drawable.ic_circle_shadow,
            rating,
            drawCenterPoint = isFromUser,
            isSmall = isSmall
        )
        return BitmapDescriptorFactory.fromBitmap(icon)
    }
    }
}
