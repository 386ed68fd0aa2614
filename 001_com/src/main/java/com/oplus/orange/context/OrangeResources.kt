/*
 * Layers two Resources so that each lookup tries the base table first and repeats the same call,
 * with the same id and arguments, on guaranteed only when the base throws NotFoundException. Each
 * override wraps one Resources getter in the same try/catch, so ids present in the base never
 * touch guaranteed. The id is not translated between the two tables. Anything guaranteed throws
 * goes straight to the caller.
 */
package com.oplus.orange.context

import android.content.res.AssetFileDescriptor
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.os.Build
import android.util.TypedValue
import androidx.annotation.RequiresApi
import com.oplus.rensalia.base.utils.LogUtil

/**
 * Resources that look up [base] first and fall back to [guaranteed] when a resource is not found.
 */
class OrangeResources(private val guaranteed: Resources, base: Resources) : ResourcesWrapper(base) {

    /**
     * TAG is used only by the warning in the getLayout fallback.
     */
    companion object {
        private const val TAG = "OrangeResources"
    }

    override fun getAnimation(id: Int): XmlResourceParser {
        return try {
            super.getAnimation(id)
        } catch (e: NotFoundException) {
            // The !! turns the platform-typed result into the non-null XmlResourceParser that this
            // override declares, so a null from guaranteed surfaces as a NullPointerException
            // here.
            guaranteed.getAnimation(id)!!
        }
    }

    /**
     * Expression-bodied overrides take their return type from the try/catch, so this one returns
     * the Boolean from whichever branch ran.
     */
    override fun getBoolean(id: Int) = try {
        super.getBoolean(id)
    } catch (e: NotFoundException) {
        guaranteed.getBoolean(id)
    }

    override fun getColor(id: Int) = try {
        super.getColor(id)
    } catch (e: NotFoundException) {
        guaranteed.getColor(id)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun getColor(id: Int, theme: Theme?) = try {
        // The same theme goes to both tables, so themed attributes in a fallback color resolve
        // against the caller's theme.
        super.getColor(id, theme)
    } catch (e: NotFoundException) {
        guaranteed.getColor(id, theme)
    }

    override fun getColorStateList(id: Int) = try {
        super.getColorStateList(id)
    } catch (e: NotFoundException) {
        guaranteed.getColorStateList(id)!!
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun getColorStateList(id: Int, theme: Theme?) = try {
        super.getColorStateList(id, theme)
    } catch (e: NotFoundException) {
        guaranteed.getColorStateList(id, theme)!!
    }

    override fun getDimension(id: Int) = try {
        super.getDimension(id)
    } catch (e: NotFoundException) {
        guaranteed.getDimension(id)
    }

    override fun getDimensionPixelOffset(id: Int) = try {
        super.getDimensionPixelOffset(id)
    } catch (e: NotFoundException) {
        guaranteed.getDimensionPixelOffset(id)
    }

    override fun getDimensionPixelSize(id: Int) = try {
        super.getDimensionPixelSize(id)
    } catch (e: NotFoundException) {
        guaranteed.getDimensionPixelSize(id)
    }

    override fun getDrawable(id: Int) = try {
        super.getDrawable(id)
    } catch (e: NotFoundException) {
        guaranteed.getDrawable(id)!!
    }

    override fun getDrawable(id: Int, theme: Theme?) = try {
        super.getDrawable(id, theme)
    } catch (e: NotFoundException) {
        guaranteed.getDrawable(id, theme)!!
    }

    override fun getDrawableForDensity(id: Int, density: Int) = try {
        super.getDrawableForDensity(id, density)
    } catch (e: NotFoundException) {
        // Unlike the other fallbacks, this one has no !!, so the nullable platform result is
        // passed on unchanged.
        guaranteed.getDrawableForDensity(id, density)
    }

    override fun getDrawableForDensity(id: Int, density: Int, theme: Theme?) = try {
        super.getDrawableForDensity(id, density, theme)
    } catch (e: Exception) {
        guaranteed.getDrawableForDensity(id, density, theme)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun getFont(id: Int) = try {
        super.getFont(id)
    } catch (e: NotFoundException) {
        guaranteed.getFont(id)!!
    }

    override fun getInteger(id: Int) = try {
        super.getInteger(id)
    } catch (e: NotFoundException) {
        guaranteed.getInteger(id)
    }

    override fun getLayout(id: Int): XmlResourceParser {
        return try {
            super.getLayout(id)
        } catch (e: NotFoundException) {
            // Only the layout fallback logs, which leaves a trace whenever a layout is inflated
            // from guaranteed instead of the base.
            LogUtil.warn(TAG, "getLayout $id from guaranteed.")
            guaranteed.getLayout(id)!!
        }
    }

    override fun getMovie(id: Int) = try {
        super.getMovie(id)
    } catch (e: NotFoundException) {
        guaranteed.getMovie(id)!!
    }

    override fun getResourceName(resid: Int): String {
        return try {
            super.getResourceName(resid)
        } catch (e: NotFoundException) {
            guaranteed.getResourceName(resid)!!
        }
    }

    override fun getString(id: Int) = try {
        super.getString(id)
    } catch (e: NotFoundException) {
        guaranteed.getString(id)!!
    }

    override fun getText(id: Int) = try {
        super.getText(id)
    } catch (e: NotFoundException) {
        guaranteed.getText(id)!!
    }

    override fun getText(id: Int, def: CharSequence?) = try {
        super.getText(id, def)
    } catch (e: NotFoundException) {
        guaranteed.getText(id, def)!!
    }

    override fun getXml(id: Int) = try {
        super.getXml(id)
    } catch (e: NotFoundException) {
        guaranteed.getXml(id)!!
    }

    override fun openRawResource(id: Int) = try {
        // The caller owns the returned stream and must close it, whichever table supplied it.
        super.openRawResource(id)
    } catch (e: NotFoundException) {
        guaranteed.openRawResource(id)!!
    }

    override fun openRawResource(id: Int, value: TypedValue?) = try {
        super.openRawResource(id, value)
    } catch (e: NotFoundException) {
        guaranteed.openRawResource(id, value)!!
    }

    override fun openRawResourceFd(id: Int): AssetFileDescriptor {
        return try {
            super.openRawResourceFd(id)
        } catch (e: NotFoundException) {
            // The descriptor is opened on guaranteed's assets when the base misses, and the caller
            // must close it.
            guaranteed.openRawResourceFd(id)!!
        }
    }

    /**
     * guaranteed is listed first, followed by the wrapper's own description of the base.
     */
    override fun toString() = "OrangeResources[$guaranteed, ${super.toString()}]"
}
