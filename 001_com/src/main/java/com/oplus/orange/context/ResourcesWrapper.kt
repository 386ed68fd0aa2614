/*
 * Wraps an existing Resources object and answers each overridden lookup by forwarding it to that
 * base, so a subclass can change single calls while the rest still come from the base. The
 * superclass is built from the base's assets, display metrics and configuration. Methods not
 * overridden here run on that inherited state, while the overridden ones read the base.
 * updateConfiguration therefore applies a change to both the inherited state and the base, so the
 * two do not drift apart.
 */
package com.oplus.orange.context

import android.content.res.AssetFileDescriptor
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.content.res.TypedArray
import android.content.res.XmlResourceParser
import android.graphics.Movie
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue

import androidx.annotation.RequiresApi

import java.io.IOException
import java.io.InputStream

import org.xmlpull.v1.XmlPullParserException

/**
 * 资源代理类
 */
open class ResourcesWrapper(private val mBase: Resources) : Resources(
    mBase.assets,
    mBase.displayMetrics,
    mBase.configuration
) {

    override fun getAnimation(id: Int): XmlResourceParser = mBase.getAnimation(id)

    override fun getBoolean(id: Int): Boolean = mBase.getBoolean(id)

    override fun getColor(id: Int): Int = mBase.getColor(id)

    override fun getColorStateList(id: Int): ColorStateList = mBase.getColorStateList(id)

    /**
     * Returns the base's configuration rather than the copy handed to the superclass constructor,
     * so callers always see what the base currently holds.
     */
    override fun getConfiguration(): Configuration = mBase.configuration

    override fun getDimension(id: Int): Float = mBase.getDimension(id)

    override fun getDimensionPixelOffset(id: Int): Int = mBase.getDimensionPixelOffset(id)

    override fun getDimensionPixelSize(id: Int): Int = mBase.getDimensionPixelSize(id)

    /**
     * Like getConfiguration, the metrics come from the base and not from the inherited state.
     */
    override fun getDisplayMetrics(): DisplayMetrics = mBase.displayMetrics

    override fun getDrawable(id: Int): Drawable = mBase.getDrawable(id)

    override fun getDrawableForDensity(id: Int, density: Int): Drawable? =
        mBase.getDrawableForDensity(id, density)

    /**
     * Typeface resources exist only from API 26, so callers must check the version before calling.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun getFont(id: Int): Typeface = mBase.getFont(id)

    override fun getFraction(id: Int, base: Int, pbase: Int): Float =
        mBase.getFraction(id, base, pbase)

    override fun getIdentifier(name: String, defType: String, defPackage: String): Int =
        mBase.getIdentifier(name, defType, defPackage)

    override fun getIntArray(id: Int): IntArray = mBase.getIntArray(id)

    override fun getInteger(id: Int): Int = mBase.getInteger(id)

    override fun getLayout(id: Int): XmlResourceParser = mBase.getLayout(id)

    override fun getMovie(id: Int): Movie = mBase.getMovie(id)

    override fun getQuantityString(id: Int, quantity: Int): String =
        mBase.getQuantityString(id, quantity)

    /**
     * The spread operator passes the caller's arguments on as separate format arguments; without
     * it the whole array would count as one argument.
     */
    override fun getQuantityString(id: Int, quantity: Int, vararg formatArgs: Any?): String =
        mBase.getQuantityString(id, quantity, *formatArgs)

    override fun getQuantityText(id: Int, quantity: Int): CharSequence =
        mBase.getQuantityText(id, quantity)

    override fun getResourceEntryName(resid: Int): String = mBase.getResourceEntryName(resid)

    override fun getResourceName(resid: Int): String = mBase.getResourceName(resid)

    override fun getResourcePackageName(resid: Int): String = mBase.getResourcePackageName(resid)

    override fun getResourceTypeName(resid: Int): String = mBase.getResourceTypeName(resid)

    override fun getString(id: Int): String = mBase.getString(id)

    /**
     * Uses the same spread as getQuantityString, so each element fills its own format placeholder.
     */
    override fun getString(id: Int, vararg formatArgs: Any?): String =
        mBase.getString(id, *formatArgs)

    override fun getStringArray(id: Int): Array<String> = mBase.getStringArray(id)

    override fun getText(id: Int): CharSequence = mBase.getText(id)

    override fun getText(id: Int, def: CharSequence?): CharSequence = mBase.getText(id, def)

    override fun getTextArray(id: Int): Array<CharSequence> = mBase.getTextArray(id)

    /**
     * The result is written into outValue in place; the expression body only returns Unit.
     */
    override fun getValue(id: Int, outValue: TypedValue, resolveRefs: Boolean) =
        mBase.getValue(id, outValue, resolveRefs)

    override fun getValue(name: String, outValue: TypedValue, resolveRefs: Boolean) =
        mBase.getValue(name, outValue, resolveRefs)

    /**
     * Like getValue, this fills outValue for the given density and returns nothing.
     */
    override fun getValueForDensity(
        id: Int,
        density: Int,
        outValue: TypedValue,
        resolveRefs: Boolean
    ) {
        mBase.getValueForDensity(id, density, outValue, resolveRefs)
    }

    override fun getXml(id: Int): XmlResourceParser = mBase.getXml(id)

    override fun obtainAttributes(set: AttributeSet, attrs: IntArray): TypedArray =
        mBase.obtainAttributes(set, attrs)

    override fun obtainTypedArray(id: Int): TypedArray = mBase.obtainTypedArray(id)

    override fun openRawResource(id: Int): InputStream = mBase.openRawResource(id)

    override fun openRawResource(id: Int, value: TypedValue?): InputStream =
        mBase.openRawResource(id, value)

    override fun openRawResourceFd(id: Int): AssetFileDescriptor = mBase.openRawResourceFd(id)

    @Throws(XmlPullParserException::class)
    override fun parseBundleExtra(tagName: String, attrs: AttributeSet, outBundle: Bundle) =
        mBase.parseBundleExtra(tagName, attrs, outBundle)

    @Throws(IOException::class, XmlPullParserException::class)
    override fun parseBundleExtras(parser: XmlResourceParser, outBundle: Bundle) =
        mBase.parseBundleExtras(parser, outBundle)

    /**
     * Puts the base's own text inside the brackets, so logs can tell the wrapper from the wrapped
     * instance.
     */
    override fun toString(): String = "ResourcesWrapper[$mBase]"

    /**
     * The null check below means a call that arrives before mBase is set only updates the
     * inherited state.
     */
    override fun updateConfiguration(config: Configuration, metrics: DisplayMetrics) {
        // Updates the inherited state first, which is what the non-overridden Resources methods
        // use.
        super.updateConfiguration(config, metrics)
        // 更新原资源相关配置信息
        // mBase is not yet assigned while the superclass constructor runs
        @Suppress("SENSELESS_COMPARISON")
        if (mBase != null) {
            // Forwards the same change so the base, which backs every overridden getter, matches
            // the wrapper.
            mBase.updateConfiguration(config, metrics)
        }
    }

    /**
     * The themed overloads need API 23; a null theme is passed to the base unchanged.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun getColor(id: Int, theme: Theme?): Int = mBase.getColor(id, theme)

    @RequiresApi(Build.VERSION_CODES.M)
    override fun getColorStateList(id: Int, theme: Theme?): ColorStateList =
        mBase.getColorStateList(id, theme)

    override fun getDrawable(id: Int, theme: Theme?): Drawable = mBase.getDrawable(id, theme)

    /**
     * May return null, as the base's density lookup does.
     */
    override fun getDrawableForDensity(id: Int, density: Int, theme: Theme?): Drawable? =
        mBase.getDrawableForDensity(id, density, theme)
}
