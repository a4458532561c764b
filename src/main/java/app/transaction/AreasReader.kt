/*
 * Reads rectangles from an XML resource whose id is stored in a metadata bundle, and scales each
 * rectangle's size by the ratio of display pixels to a declared viewport. read walks the parser's
 * tokens lazily and keeps only start tags. Viewport tags update the ratios, and valid area tags
 * become Rects. A resource, parse or IO error yields an empty list.
 */
package app.transaction

import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import app.platform.Logger2
import java.io.IOException
import org.xmlpull.v1.XmlPullParser.END_DOCUMENT
import org.xmlpull.v1.XmlPullParser.START_TAG
import org.xmlpull.v1.XmlPullParserException

internal class AreasReader(
        private val displayMetrics: DisplayMetrics,
        private val metadata: Bundle,
        private val parserProvider: (Int) -> XmlResourceParser
) : RectsProvider {
    override fun read(): List<Rect> {
        // A missing key returns the default -1, which means no areas are configured.
        val id = metadata.getInt("com.zalsavel.payments.sdk.touch_areas", -1)
        if (id == -1)
            return emptyList()

        return try {
            val parser = parserProvider.invoke(id)
            // Ratios stay 1 until a viewport tag appears. The sequence handles one tag at a time,
            // so an area listed before the viewport keeps the earlier ratios.
            var xRatio = 1f
            var yRatio = 1f
            try {

            // Every pair holds the same parser, so attributes must be read while it still sits on
            // that tag. The lazy sequence ensures this, and toList forces every read before the
            // finally closes the parser.
            generateSequence {
                val next = parser.nextToken()
                if (next != END_DOCUMENT)
                    next to parser
                else null
            }.mapNotNull(::mapToTag)
                    .filter {
                        // A viewport tag sets the scale between the declared size and the real display
                        if (it.first == "viewport") {
                            val width = parser.getAttributeIntValue(null, "width", -1)
                            val height = parser.getAttributeIntValue(null, "height", -1)
                            if (width != -1 && height != -1) {
                                xRatio = displayMetrics.widthPixels.toFloat() / width
                                yRatio = displayMetrics.heightPixels.toFloat() / height
                            }
                        }
                        it.first == "area"
                    }
                    .mapNotNull { (_, parser) ->
                        val left = parser.getAttributeIntValue(null, "left", -1)
                        val right = parser.getAttributeIntValue(null, "right", -1)
                        val top = parser.getAttributeIntValue(null, "top", -1)
                        val bottom = parser.getAttributeIntValue(null, "bottom", -1)

                        when {
                            left < 0 || right < left || top < 0 || bottom < top -> null
                            else -> {
                                val width = right - left
                                val height = bottom - top

                                // Example: a 1080-pixel display with a 540 viewport gives xRatio
                                // 2. Left 100 and right 200 give extraWidth 100 and dw 50, so the
                                // Rect spans 50 to 250. A ratio below 1 shrinks the area.
                                val extraWidth = (width * xRatio).toInt() - width
                                val extraHeight = (height * yRatio).toInt() - height

                                // The extra size is spread evenly on both sides of the area
                                val dw = extraWidth / 2
                                // Integer division drops an odd pixel: an extra of 5 grows each
                                // side by 2.
                                val dh = extraHeight / 2

                                return@mapNotNull Rect(left - dw, top - dh, right + dw, bottom + dh)
                            }
                        }
                    }.toList()
            } finally {
                parser.close()
            }
        } catch (exception: Resources.NotFoundException) {
            Logger2.create(TAG).debug("Error parsing touch areas metadata", exception)
            emptyList()
        } catch (exception: XmlPullParserException) {
            Logger2.create(TAG).debug("Error parsing touch areas metadata", exception)
            emptyList()
        } catch (exception: IOException) {
            Logger2.create(TAG).debug("Error parsing touch areas metadata", exception)
            emptyList()
        }
    }

    companion object {
        private const val TAG = "AreasReader"
    }
}

/**
 * Pairs a start tag's name with the parser. Text, comments, end tags and other tokens become null,
 * and mapNotNull drops them.
 */
private fun mapToTag(item: Pair<Int, XmlResourceParser>): Pair<String, XmlResourceParser>? {
    val frameAction = item.first
    val parser = item.second
    return if (frameAction == START_TAG) parser.name to parser else null
}
