package com.oplus.epona.interceptors;

import com.oplus.epona.Interceptor2;

public final class CompatIPCInterceptor implements Interceptor2 {
}
