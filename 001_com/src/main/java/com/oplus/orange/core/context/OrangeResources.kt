/*
 * Every override follows one pattern: call the wrapped base through super, and if that throws
 * Resources.NotFoundException, repeat the identical call with the same id on guaranteed. The
 * deprecated theme-less overloads and the themed ones are both covered, along with layouts, XML,
 * raw streams, fonts and movies. If guaranteed also misses, its NotFoundException reaches the
 * caller unchanged. The contexts in this package build it with plugin resources as base and host
 * resources as guaranteed, while OrangeApp builds it with its own resources as base and the plugin
 * container as guaranteed.
 */
package com.oplus.orange.core.context

import android.content.res.AssetFileDescriptor
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Movie
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import com.oplus.orange.core.utils.OrangeLog
import java.io.InputStream

/**
 * Resolves resources from [base] first and falls back to [guaranteed] when they are not found there.
 */
class OrangeResources(
    private val guaranteed: Resources, base: Resources
) : ResourcesWrapper(base) {
    /**
     * Example: for an animation id missing from base, super throws and the parser comes from
     * guaranteed. For an id present in base, guaranteed is never touched.
     */
    @Throws(Resources.NotFoundException::class)
    override fun getAnimation(id: Int): XmlResourceParser {
        try {
            return super.getAnimation(id)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.getAnimation(id)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun getBoolean(id: Int): Boolean {
        try {
            return super.getBoolean(id)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.getBoolean(id)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun getColor(id: Int): Int {
        // Only NotFoundException triggers the fallback; any other exception from base propagates
        // without trying guaranteed.
        try {
            return super.getColor(id)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.getColor(id)
        }
    }

    @Throws(Resources.NotFoundException::class)
    @Suppress("DEPRECATION")
    override fun getColorStateList(id: Int): ColorStateList {
        try {
            return super.getColorStateList(id)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.getColorStateList(id)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun getDimension(id: Int): Float {
        // Dimensions are scaled by the display metrics of whichever Resources answers, so a value
        // found in guaranteed is converted with guaranteed's metrics.
        try {
            return super.getDimension(id)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.getDimension(id)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun getDimensionPixelOffset(id: Int): Int {
        // Offset truncates and pixel size rounds, and each is done inside whichever Resources
        // answers.
        try {
            return super.getDimensionPixelOffset(id)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.getDimensionPixelOffset(id)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun getDimensionPixelSize(id: Int): Int {
        try {
            return super.getDimensionPixelSize(id)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.getDimensionPixelSize(id)
        }
    }

    @Throws(Resources.NotFoundException::class)
    @Suppress("DEPRECATION")
    override fun getDrawable(id: Int): Drawable {
        try {
            return super.getDrawable(id)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.getDrawable(id)
        }
    }

    @Throws(Resources.NotFoundException::class)
    @Suppress("DEPRECATION")
    override fun getDrawableForDensity(id: Int, density: Int): Drawable? {
        try {
            return super.getDrawableForDensity(id, density)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.getDrawableForDensity(id, density)
        }
    }

    override fun getFont(id: Int): Typeface {
        try {
            return super.getFont(id)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.getFont(id)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun getInteger(id: Int): Int {
        try {
            return super.getInteger(id)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.getInteger(id)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun getLayout(id: Int): XmlResourceParser {
        try {
            return super.getLayout(id)
        } catch (e: Resources.NotFoundException) {
            // Layouts are the only lookup that logs its fallback, recording the numeric id at
            // warning level before asking guaranteed.
            OrangeLog.w(TAG, "getLayout $id from guaranteed.")
            return guaranteed.getLayout(id)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun getMovie(id: Int): Movie {
        try {
            return super.getMovie(id)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.getMovie(id)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun getResourceName(resid: Int): String {
        // The name comes from whichever table holds the id, so it can carry guaranteed's package
        // rather than base's.
        try {
            return super.getResourceName(resid)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.getResourceName(resid)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun getString(id: Int): String {
        try {
            return super.getString(id)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.getString(id)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun getText(id: Int): CharSequence {
        try {
            return super.getText(id)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.getText(id)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun getXml(id: Int): XmlResourceParser {
        try {
            return super.getXml(id)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.getXml(id)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun openRawResource(id: Int): InputStream {
        // The caller owns the stream from either source and must close it.
        try {
            return super.openRawResource(id)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.openRawResource(id)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun openRawResourceFd(id: Int): AssetFileDescriptor {
        try {
            return super.openRawResourceFd(id)
        } catch (e: Resources.NotFoundException) {
            return guaranteed.openRawResourceFd(id)
        }
    }

    /**
     * Lists guaranteed first and then the wrapper's own text, so the two sources can be told apart
     * in logs.
     */
    override fun toString(): String {
        return "OrangeResources[$guaranteed, ${super.toString()}]"
    }

    /**
     * The themed overloads below repeat the pattern, passing the same theme, which may be null, to
     * both sources.
     */
    @Throws(Resources.NotFoundException::class)
    override fun getColor(id: Int, theme: Resources.Theme?): Int {
        return try {
            super.getColor(id, theme)
        } catch (e: Resources.NotFoundException) {
            guaranteed.getColor(id, theme)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun getColorStateList(id: Int, theme: Resources.Theme?): ColorStateList {
        return try {
            super.getColorStateList(id, theme)
        } catch (e: Resources.NotFoundException) {
            guaranteed.getColorStateList(id, theme)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun getDrawable(id: Int, theme: Resources.Theme?): Drawable {
        return try {
            super.getDrawable(id, theme)
        } catch (e: Resources.NotFoundException) {
            guaranteed.getDrawable(id, theme)
        }
    }

    /**
     * Unlike the others, this override catches every Exception, not just NotFoundException, so any
     * failure in base sends the call to guaranteed.
     */
    @Throws(Exception::class)
    override fun getDrawableForDensity(id: Int, density: Int, theme: Resources.Theme?): Drawable? {
        return try {
            super.getDrawableForDensity(id, density, theme)
        } catch (e: Exception) {
            guaranteed.getDrawableForDensity(id, density, theme)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun getText(id: Int, def: CharSequence?): CharSequence {
        return try {
            super.getText(id, def)
        } catch (e: Resources.NotFoundException) {
            guaranteed.getText(id, def)
        }
    }

    @Throws(Resources.NotFoundException::class)
    override fun openRawResource(id: Int, value: TypedValue?): InputStream {
        return try {
            super.openRawResource(id, value)
        } catch (e: Resources.NotFoundException) {
            guaranteed.openRawResource(id, value)
        }
    }

    companion object {
        /**
         * Tag for the getLayout fallback warning.
         */
        private const val TAG = "OrangeResources"
    }
}
