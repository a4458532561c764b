package app.payment4

import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap

/**
 * A background that repeats [drawable] across the view with [tileMode] (the signature pad's
 * pattern).
 */
class RequestParams(drawable: Drawable, tileMode: Shader.TileMode) : BitmapDrawable(null, drawable.toBitmap()) {
    init {
        setTileModeXY(tileMode, tileMode)
    }
}
