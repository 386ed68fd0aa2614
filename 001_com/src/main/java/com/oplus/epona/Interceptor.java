package com.oplus.epona;

import app.core.InterceptorChain;

/**
 * One step of a call: serves the chain's request itself or hands it on with chain.proceed().
 */
public interface Interceptor {
    void intercept(InterceptorChain chain);
}
