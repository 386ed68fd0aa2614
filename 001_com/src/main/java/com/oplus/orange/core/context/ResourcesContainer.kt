/*
 * Presents a set of plugin Resources objects as one Resources: the resource lookups overridden
 * here walk the registered plugins and never ask the wrapped base for the resource itself, while
 * base supplies assets, display metrics and configuration. Plugins are added and dropped with put
 * and remove, which share one concurrent map with every getter, so the plugin set can change while
 * lookups run. Single-result getters return the first plugin answer that neither throws nor is
 * null, whereas getValue, getValueForDensity and parseBundleExtra let every plugin write into the
 * caller's out-object. When no plugin answers, most lookups end in NotFoundException, including
 * when nothing is registered. Configuration changes are pushed into base so getConfiguration and
 * getDisplayMetrics stay current.
 */
package com.oplus.orange.core.context

import android.content.res.AssetFileDescriptor
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.content.res.TypedArray
import android.content.res.XmlResourceParser
import android.graphics.Movie
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue

import com.oplus.orange.core.utils.OrangeLog

import org.xmlpull.v1.XmlPullParserException

import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Resources that look up every request in the registered plugin resources,
 * throwing [Resources.NotFoundException] when no plugin provides it.
 **/
class ResourcesContainer constructor(private val base: Resources) : Resources(base.assets, base.displayMetrics, base.configuration) {
    /**
     * Keyed by the id given to put, and a second put with the same id replaces the earlier
     * Resources. ConcurrentHashMap iterates in its own order, not the order of put, so when two
     * plugins hold the same resource id, registration order does not decide which one answers. Its
     * iterators are weakly consistent, so a put or remove during a lookup raises no
     * ConcurrentModificationException, but that lookup may or may not see the change.
     */
    private val pluginCaches = ConcurrentHashMap<String, Resources>()

    /**
     * Pattern shared by the single-result getters below: plugins are tried in map order, and a
     * NotFoundException or any other Exception from one is dropped before the next is tried. A
     * null result also moves on, and the first non-null result is returned. Throwables that are
     * not Exceptions propagate. Example: plugin A lacks the id and throws, plugin B holds it, so
     * B's parser is returned.
     */
    @Throws(NotFoundException::class)
    override fun getAnimation(id: Int): XmlResourceParser {
        for ((_, value) in pluginCaches) {
            // The catch also drops failures that have nothing to do with a missing id, such as a
            // resource one plugin cannot parse, so that plugin is skipped without any log.
            try {
                value.getAnimation(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        // Also reached when the map is empty, so every lookup of this kind fails until a plugin
        // has been put.
        throw NotFoundException("getAnimation $id not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getBoolean(id: Int): Boolean {
        for ((_, value) in pluginCaches) {
            try {
                // A Kotlin Boolean is never null, so the first plugin that does not throw decides.
                // A false from that plugin is returned, not skipped.
                value.getBoolean(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getBoolean $id not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getColor(id: Int): Int {
        for ((_, value) in pluginCaches) {
            try {
                // A color of 0 is a real answer and ends the search, unlike getIdentifier, where 0
                // moves on to the next plugin.
                value.getColor(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getColor $id not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getColorStateList(id: Int): ColorStateList {
        for ((_, value) in pluginCaches) {
            try {
                value.getColorStateList(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getColorStateList $id not found in plugin resources")
    }

    /**
     * Read from base rather than from superclass state, and updateConfiguration forwards each
     * change to base to keep this current.
     */
    override fun getConfiguration(): Configuration {
        return base.configuration
    }

    @Throws(NotFoundException::class)
    override fun getDimension(id: Int): Float {
        for ((_, value) in pluginCaches) {
            try {
                value.getDimension(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getDimension $id not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getDimensionPixelOffset(id: Int): Int {
        for ((_, value) in pluginCaches) {
            try {
                value.getDimensionPixelOffset(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getDimensionPixelOffset $id not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getDimensionPixelSize(id: Int): Int {
        for ((_, value) in pluginCaches) {
            try {
                value.getDimensionPixelSize(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getDimensionPixelSize $id not found in plugin resources")
    }

    /**
     * Same source as getConfiguration. A dimension resolved inside a plugin is converted with that
     * plugin's own metrics, not with these.
     */
    override fun getDisplayMetrics(): DisplayMetrics {
        return base.displayMetrics
    }

    @Throws(NotFoundException::class)
    override fun getDrawable(id: Int): Drawable {
        for ((_, value) in pluginCaches) {
            try {
                value.getDrawable(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getDrawable $id not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getDrawableForDensity(id: Int, density: Int): Drawable {
        for ((_, value) in pluginCaches) {
            try {
                value.getDrawableForDensity(id, density)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getDrawableForDensity $id not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getFont(id: Int): Typeface {
        for ((_, value) in pluginCaches) {
            try {
                value.getFont(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getFont $id not found in plugin resources")
    }

    /**
     * The Int parameters base and pbase shadow the property base, so inside this method base is
     * the caller's multiplier, not the wrapped Resources.
     */
    @Throws(NotFoundException::class)
    override fun getFraction(id: Int, base: Int, pbase: Int): Float {
        for ((_, value) in pluginCaches) {
            try {
                value.getFraction(id, base, pbase)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getFraction $id not found in plugin resources")
    }

    /**
     * The first plugin that returns a non-zero id answers. A 0 moves on to the next plugin, and 0
     * is returned when at least one plugin answered but none found the name. The throw is reached
     * only when the map is empty or every plugin throws.
     */
    override fun getIdentifier(name: String, defType: String, defPackage: String): Int {
        var answered = false
        for ((_, value) in pluginCaches) {
            try {
                // Example: if plugin A returns 0 and plugin B throws, answered is true and 0 comes
                // back instead of an exception.
                value.getIdentifier(name, defType, defPackage)?.let {
                    if (it != 0) return it
                    answered = true
                }
            } catch (e: Exception) {
            }
        }
        if (answered) return 0
        throw NotFoundException("getIdentifier $name not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getIntArray(id: Int): IntArray {
        for ((_, value) in pluginCaches) {
            try {
                value.getIntArray(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getIntArray $id not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getInteger(id: Int): Int {
        for ((_, value) in pluginCaches) {
            try {
                value.getInteger(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getInteger $id not found in plugin resources")
    }

    /**
     * The caller owns the returned parser and must close it, and the container keeps no reference
     * to it.
     */
    @Throws(NotFoundException::class)
    override fun getLayout(id: Int): XmlResourceParser {
        for ((_, value) in pluginCaches) {
            try {
                value.getLayout(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getLayout $id not found in plugin resources")
    }

    /**
     * Declared nullable like the platform method, yet this override never returns null: it returns
     * a Movie or throws.
     */
    override fun getMovie(id: Int): Movie? {
        for ((_, value) in pluginCaches) {
            try {
                value.getMovie(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getMovie $id not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getQuantityString(id: Int, quantity: Int): String {
        for ((_, value) in pluginCaches) {
            try {
                value.getQuantityString(id, quantity)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getQuantityString $id not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getQuantityText(id: Int, quantity: Int): CharSequence {
        for ((_, value) in pluginCaches) {
            try {
                value.getQuantityText(id, quantity)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getQuantityText $id not found in plugin resources")
    }

    /**
     * The name comes from the first plugin that resolves resid. Because map order is not
     * registration order, an id held by two plugins may be named from either one.
     */
    @Throws(NotFoundException::class)
    override fun getResourceEntryName(resid: Int): String {
        for ((_, value) in pluginCaches) {
            try {
                value.getResourceEntryName(resid)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getResourceEntryName $resid not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getResourceName(resid: Int): String {
        for ((_, value) in pluginCaches) {
            try {
                value.getResourceName(resid)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getResourceName $resid not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getResourcePackageName(resid: Int): String {
        for ((_, value) in pluginCaches) {
            try {
                value.getResourcePackageName(resid)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getResourcePackageName $resid not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getResourceTypeName(resid: Int): String {
        for ((_, value) in pluginCaches) {
            try {
                value.getResourceTypeName(resid)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getResourceTypeName $resid not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getString(id: Int): String {
        for ((_, value) in pluginCaches) {
            try {
                value.getString(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getString $id not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getStringArray(id: Int): Array<String> {
        for ((_, value) in pluginCaches) {
            try {
                value.getStringArray(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getStringArray $id not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getText(id: Int): CharSequence {
        for ((_, value) in pluginCaches) {
            try {
                value.getText(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getText $id not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getTextArray(id: Int): Array<CharSequence> {
        for ((_, value) in pluginCaches) {
            try {
                value.getTextArray(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getTextArray $id not found in plugin resources")
    }

    /**
     * Unlike the getters above, this loop does not stop at the first success. Every plugin is
     * asked, and each one that succeeds overwrites outValue, so outValue ends up with the data of
     * the last plugin in map order that resolved the id. find only records that at least one did.
     */
    @Throws(NotFoundException::class)
    override fun getValue(id: Int, outValue: TypedValue, resolveRefs: Boolean) {
        var find = false
        for ((_, value) in pluginCaches) {
            try {
                value.getValue(id, outValue, resolveRefs)
                find = true
            } catch (e: Exception) {
            }
        }
        if (!find) throw NotFoundException("getValue $id not found in plugin resources")
    }

    /**
     * Same all-plugins loop as getValue, so the last plugin that succeeds leaves its data in
     * outValue.
     */
    @Throws(NotFoundException::class)
    override fun getValueForDensity(id: Int, density: Int, outValue: TypedValue, resolveRefs: Boolean) {
        var find = false
        for ((_, value) in pluginCaches) {
            try {
                value.getValueForDensity(id, density, outValue, resolveRefs)
                find = true
            } catch (e: Exception) {
            }
        }
        if (!find) throw NotFoundException("getValueForDensity $id not found in plugin resources")
    }

    @Throws(NotFoundException::class)
    override fun getXml(id: Int): XmlResourceParser {
        for ((_, value) in pluginCaches) {
            try {
                value.getXml(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getXml $id not found in plugin resources")
    }

    /**
     * Nothing here checks whether a plugin knows these attributes. Whichever plugin comes first in
     * map order and does not throw supplies the array, resolved against that plugin's own tables.
     */
    @Throws(NotFoundException::class)
    override fun obtainAttributes(set: AttributeSet, attrs: IntArray): TypedArray {
        for ((_, value) in pluginCaches) {
            try {
                value.obtainAttributes(set, attrs)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("obtainAttributes $set not found in plugin resources")
    }

    /**
     * The TypedArray comes from a plugin, and the caller must recycle it.
     */
    @Throws(NotFoundException::class)
    override fun obtainTypedArray(id: Int): TypedArray {
        for ((_, value) in pluginCaches) {
            try {
                value.obtainTypedArray(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("obtainTypedArray $id not found in plugin resources")
    }

    /**
     * The stream is opened by the plugin and must be closed by the caller.
     */
    @Throws(NotFoundException::class)
    override fun openRawResource(id: Int): InputStream {
        for ((_, value) in pluginCaches) {
            try {
                value.openRawResource(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("openRawResource $id not found in plugin resources")
    }

    /**
     * A plugin whose copy cannot be opened as a file descriptor throws, and that exception is
     * dropped, so the search moves on to the next plugin.
     */
    @Throws(NotFoundException::class)
    override fun openRawResourceFd(id: Int): AssetFileDescriptor {
        for ((_, value) in pluginCaches) {
            try {
                value.openRawResourceFd(id)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("openRawResourceFd $id not found in plugin resources")
    }

    /**
     * Like getValue, every plugin parses the tag into the same outBundle. A key written by several
     * plugins keeps the value from the last one in map order that succeeded.
     */
    @Throws(XmlPullParserException::class)
    override fun parseBundleExtra(tagName: String, attrs: AttributeSet, outBundle: Bundle) {
        var find = false
        for ((_, value) in pluginCaches) {
            try {
                value.parseBundleExtra(tagName, attrs, outBundle)
                find = true
            } catch (e: Exception) {
            }
        }
        if (!find) throw NotFoundException("parseBundleExtras $tagName not found in plugin resources")
    }

    @Throws(XmlPullParserException::class)
    override fun parseBundleExtras(parser: XmlResourceParser, outBundle: Bundle) {
        // Plugins read from the same parser in turn. The first that succeeds consumes the element
        // and ends the call.
        var find = false
        for ((_, value) in pluginCaches) {
            try {
                value.parseBundleExtras(parser, outBundle)
                find = true
                return
            } catch (e: Exception) {
            }
        }
        if (!find) throw NotFoundException("parseBundleExtras $parser not found in plugin resources")
    }

    /**
     * Logs and stores the plugin. An existing entry with the same id is replaced, so the earlier
     * Resources stops answering lookups at once.
     */
    fun put(id: String, res: Resources) {
        OrangeLog.d(TAG, "put $id $res")
        pluginCaches[id] = res
    }

    /**
     * An unknown id is ignored. Once the last plugin is removed, every lookup that relies on the
     * map throws again.
     */
    fun remove(id: String) {
        pluginCaches.remove(id)
    }

    /**
     * Shows the base and the number of plugins, not their ids.
     */
    override fun toString(): String {
        return "ResourcesContainer[$base, ${pluginCaches.size}]"
    }

    /**
     * The superclass state is updated first, then base, so getConfiguration and getDisplayMetrics,
     * which read base, reflect the change. The plugin Resources in the map are not updated by this
     * method.
     */
    override fun updateConfiguration(config: Configuration, metrics: DisplayMetrics) {
        super.updateConfiguration(config, metrics)
        // base is not yet assigned while the superclass constructor runs
        @Suppress("SENSELESS_COMPARISON")
        if (base != null) {
            base.updateConfiguration(config, metrics)
        }
    }

    companion object {
        private const val TAG = "ResourcesContainer"
    }

    /**
     * The caller's theme goes to each plugin unchanged, and a plugin whose lookup fails with that
     * theme is skipped just like one that lacks the id.
     */
    override fun getColor(id: Int, theme: Theme?): Int {
        for ((_, value) in pluginCaches) {
            try {
                value.getColor(id, theme)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getColor $id not found in plugin resources")
    }

    override fun getColorStateList(id: Int, theme: Theme?): ColorStateList {
        for ((_, value) in pluginCaches) {
            try {
                value.getColorStateList(id, theme)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getColorStateList $id not found in plugin resources")
    }

    override fun getDrawable(id: Int, theme: Theme?): Drawable {
        for ((_, value) in pluginCaches) {
            try {
                value.getDrawable(id, theme)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getDrawable $id not found in plugin resources")
    }

    override fun getDrawableForDensity(id: Int, density: Int, theme: Theme?): Drawable {
        for ((_, value) in pluginCaches) {
            try {
                value.getDrawableForDensity(id, density, theme)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getDrawableForDensity $id not found in plugin resources")
    }

    /**
     * formatArgs is spread again so each plugin receives the separate arguments rather than one
     * array. A formatting exception from a plugin is dropped like a missing id, and the next
     * plugin is tried.
     */
    override fun getQuantityString(id: Int, quantity: Int, vararg formatArgs: Any?): String {
        for ((_, value) in pluginCaches) {
            try {
                value.getQuantityString(id, quantity, *formatArgs)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getQuantityString $id not found in plugin resources")
    }

    /**
     * With arguments that do not fit the format, every plugin that holds the string throws and is
     * skipped, so the caller sees NotFoundException rather than the formatting error.
     */
    override fun getString(id: Int, vararg formatArgs: Any?): String {
        for ((_, value) in pluginCaches) {
            try {
                value.getString(id, *formatArgs)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("getString $id not found in plugin resources")
    }

    /**
     * A plugin's result is returned unless it is def itself, which moves on to the next plugin.
     * def is returned when no plugin has the id. If def is null and no plugin has the id, the call
     * throws.
     */
    override fun getText(id: Int, def: CharSequence?): CharSequence {
        for ((_, value) in pluginCaches) {
            try {
                value.getText(id, def)?.let {
                    // Identity, not equality, is compared, so a plugin that returns its own text
                    // equal to def still answers. Only def itself, the object a plugin returns
                    // when it lacks the id, moves the search on.
                    if (it !== def) return it
                }
            } catch (e: Exception) {
            }
        }
        if (def != null) return def
        throw NotFoundException("getText $id not found in plugin resources")
    }

    /**
     * Same all-plugins loop as getValue by id, keyed by a name of the form package:type/entry. The
     * last plugin that resolves the name leaves its data in outValue.
     */
    @Throws(NotFoundException::class)
    override fun getValue(name: String, outValue: TypedValue, resolveRefs: Boolean) {
        var find = false
        for ((_, value) in pluginCaches) {
            try {
                value.getValue(name, outValue, resolveRefs)
                find = true
            } catch (e: Exception) {
            }
        }
        if (!find) throw NotFoundException("getValue $name not found in plugin resources")
    }

    /**
     * The loop variable is named res because value is the caller's TypedValue, which the plugin
     * fills while it opens the stream.
     */
    @Throws(NotFoundException::class)
    override fun openRawResource(id: Int, value: TypedValue): InputStream {
        for ((_, res) in pluginCaches) {
            try {
                res.openRawResource(id, value)?.let {
                    return it
                }
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("openRawResource $id not found in plugin resources")
    }
}
