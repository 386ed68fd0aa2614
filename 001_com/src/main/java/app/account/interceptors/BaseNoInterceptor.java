/*
 * Gives OkHttp interceptors an opt-out check: a request whose NoIntercept annotation lists the
 * interceptor's own class skips it, while a missing annotation or an empty class list keeps
 * interception on.
 */
package app.account.interceptors;

import com.platform.account.net.netrequest.annotation.NoIntercept;

import java.util.Arrays;

import okhttp3.Interceptor;
import okhttp3.Request;

import crypto3.PushUtils;

public abstract class BaseNoInterceptor implements Interceptor {
    public final boolean shouldIntercept(Request request) {
        NoIntercept noIntercept = (NoIntercept) PushUtils.getRequestAnnotation(request, NoIntercept.class);
        if (noIntercept == null) {
            return true;
        }
        Class[] value = noIntercept.value();
        if (value == null || value.length == 0) {
            return true;
        }
        // Only an exact class match counts, so listing a parent class does not skip its
        // subclasses.
        return !Arrays.asList(value).contains(getClass());
    }
}
