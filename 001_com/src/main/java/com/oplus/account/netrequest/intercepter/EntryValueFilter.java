/*
 * A Predicate on Map.Entry objects that lets through only entries with a non-null value, used to
 * filter signing parameters.
 */
package com.oplus.account.netrequest.intercepter;

import java.util.Map;
import java.util.function.Predicate;

public final class EntryValueFilter implements Predicate {
    @Override
    public final boolean test(Object entry) {
        return ((Map.Entry<?, ?>) entry).getValue() != null;
    }
}
