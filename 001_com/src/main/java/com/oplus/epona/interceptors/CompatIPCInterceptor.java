package com.oplus.epona.interceptors;

import com.oplus.epona.Interceptor2;

public abstract class CompatIPCInterceptor implements Interceptor2 {
}
