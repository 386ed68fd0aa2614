/*
 * Stand-in for the statistics SDK's value source com.oplus.statistics.util.Supplier, which no
 * registry serves: a value computed when it is asked for (the SDK's lazy log messages).
 */
package com.oplus.statistics.util;

public interface Supplier {
    Object get();
}
