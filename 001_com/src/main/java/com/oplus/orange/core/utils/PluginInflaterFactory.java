package com.oplus.orange.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class PluginInflaterFactory implements LayoutInflater.Factory2 {
    /**
     * Bare tag names such as "TextView" are tried against these packages, in this order.
     */
    public static final String[] classPrefixes = {"android.view.", "android.widget."};
    public final Class<?>[] constructorSignature = new Class[]{Context.class, AttributeSet.class};
    /**
     * Shared by all instances and keyed by tag name. An entry is rebuilt when the class loaded now
     * is not the cached constructor's declaring class, for example when another class loader
     * returns a different class for the same name.
     */
    public static final HashMap<String, Constructor<? extends View>> constructorCache = new HashMap();
    /**
     * One argument array is reused for every constructor call. createViewFromTag saves slot 0
     * before each use and puts it back afterwards.
     */
    public final Object[] constructorArgs = new Object[2];
    public final Context context;
    public final LayoutInflater inflater;

    public PluginInflaterFactory(Context context, LayoutInflater inflater) {
        this.context = context;
        this.inflater = inflater;
    }

    public final View createViewFromTag(String name, Context context, AttributeSet attrs) {
        Class<?> clazz = null;
        try {
            clazz = loadViewClass(name, context.getClassLoader());
            Constructor constructor = constructorCache.get(name);
            if (constructor == null || constructor.getDeclaringClass() != clazz) {
                constructor = clazz.getConstructor(constructorSignature);
            }
            constructorCache.put(name, constructor);
            constructor.setAccessible(true);
            Object[] objArr = this.constructorArgs;
            Object obj = objArr[0];
            objArr[0] = context;
            objArr[1] = attrs;
            try {
                View view = (View) constructor.newInstance(objArr);
                // A ViewStub gets a clone of this inflater bound to its own context, so that
                // inflating it later goes through that clone.
                if (view instanceof ViewStub) {
                    ((ViewStub) view).setLayoutInflater(this.inflater.cloneInContext((Context) objArr[0]));
                }
                return view;
            } finally {
                // Runs even when construction throws, so slot 0 always gets its earlier value
                // back.
                this.constructorArgs[0] = obj;
            }
        } catch (ClassNotFoundException e2) {
            OrangeLog.e("PluginInflaterFactory", describeError("Class not found " + name, context, attrs) + " : " + e2);
        } catch (ClassCastException e3) {
            OrangeLog.e("PluginInflaterFactory", describeError("Class is not a View " + name, context, attrs) + " : " + e3);
        } catch (NoSuchMethodException e4) {
            OrangeLog.e("PluginInflaterFactory", describeError("No such method " + name, context, attrs) + " : " + e4);
        } catch (Exception e4) {
            OrangeLog.e("PluginInflaterFactory", describeError("Error inflating class ".concat(clazz == null ? "<unknown>" : clazz.getName()), context, attrs) + " : " + e4);
        }
        // Every failure ends here with null. onCreateView takes that as the cue to retry with the
        // construction-time context.
        return null;
    }

    @Override
    public View onCreateView(String str, Context context, AttributeSet attributeSet) {
        View viewCreateViewFromTag = createViewFromTag(str, context, attributeSet);
        if (viewCreateViewFromTag == null) {
            // A second attempt uses the stored context's class loader, which can find classes that
            // the inflation context's loader can't see.
            viewCreateViewFromTag = createViewFromTag(str, this.context, attributeSet);
        }
        if (viewCreateViewFromTag == null) {
            OrangeLog.e("PluginInflaterFactory", "Failed to createView : " + str);
        }
        return viewCreateViewFromTag;
    }

    @Override
    public View onCreateView(View view, String str, Context context, AttributeSet attributeSet) {
        // The parent view is ignored, so this overload behaves exactly like the one above.
        View viewCreateViewFromTag = createViewFromTag(str, context, attributeSet);
        if (viewCreateViewFromTag == null) {
            viewCreateViewFromTag = createViewFromTag(str, this.context, attributeSet);
        }
        if (viewCreateViewFromTag == null) {
            OrangeLog.e("PluginInflaterFactory", "Failed to createView : " + str);
        }
        return viewCreateViewFromTag;
    }

    public static String describeError(String str, Context context, AttributeSet attributeSet) {
        // A non-zero source ID lets the message name the layout resource, as in "position in
        // resource-name: message". With 0, only the XML position is shown.
        int attributeSetSourceResId = Resources.getAttributeSetSourceResId(attributeSet);
        return (attributeSetSourceResId != 0 ? attributeSet.getPositionDescription() + " in " + context.getResources().getResourceName(attributeSetSourceResId) : attributeSet.getPositionDescription()) + ": " + str;
    }

    public static Class loadViewClass(String str, ClassLoader classLoader) throws ClassNotFoundException {
        ClassNotFoundException classNotFoundException = null;
        Class<? extends View> cls = null;
        // A name containing a dot is treated as fully qualified and loaded directly. For a
        // non-View class, asSubclass throws ClassCastException, which createViewFromTag reports.
        if (str.contains(".")) {
            return classLoader.loadClass(str).asSubclass(View.class);
        }
        // Bare tag names are tried against each framework package in turn
        for (String str2 : classPrefixes) {
            try {
                cls = classLoader.loadClass(str2 + str).asSubclass(View.class);
                classNotFoundException = null;
                break;
            } catch (ClassNotFoundException e) {
                classNotFoundException = e;
            }
        }
        // Non-null only when every prefix failed, and then the last exception is rethrown. For
        // "Button", android.view.Button fails, android.widget.Button loads, and the error is
        // cleared.
        if (classNotFoundException != null) {
            throw classNotFoundException;
        }
        return cls;
    }
}
