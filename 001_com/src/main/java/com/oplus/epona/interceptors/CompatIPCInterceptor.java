/*
 * An abstract Interceptor that declares no members, so subclasses must supply intercept.
 */
package com.oplus.epona.interceptors;

import com.oplus.epona.Interceptor;

public abstract class CompatIPCInterceptor implements Interceptor {
}
