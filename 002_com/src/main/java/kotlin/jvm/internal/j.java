/*
 * Checks at run time that an object is a function of a given arity before it is used as one. The
 * method a accepts only objects that implement kotlin.a. It takes the arity from the getArity
 * method of e when available, and otherwise from the first listed interface the object implements,
 * with 0 through 22 assigned in order. Any other non-null object fails with a ClassCastException
 * whose trace is trimmed to start at the caller.
 */
package kotlin.jvm.internal;

import kotlin.jvm.functions.k;
import kotlin.jvm.functions.l;
import kotlin.jvm.functions.m;
import kotlin.jvm.functions.n;
import kotlin.jvm.functions.o;
import kotlin.jvm.functions.p;
import kotlin.jvm.functions.q;
import kotlin.jvm.functions.r;
import kotlin.jvm.functions.s;
import kotlin.jvm.functions.t;
import kotlin.jvm.functions.u;
import kotlin.jvm.functions.v;
import kotlin.jvm.functions.w;

public class j {
    // Returns obj if it is null or a function of the given arity, else throws ClassCastException.
    public static Object a(Object obj, int arity) {
        // matches stays false for objects that do not implement kotlin.a, so they fail even when
        // they implement one of the arity interfaces.
        boolean matches = false;
        if (obj instanceof kotlin.a) {
            int actualArity;
            // e is tested first, so its reported arity overrides any interface the object also
            // implements.
            if (obj instanceof e) {
                actualArity = ((e) obj).getArity();
            } else if (obj instanceof kotlin.jvm.functions.a) {
                actualArity = 0;
            } else if (obj instanceof l) {
                actualArity = 1;
            } else if (obj instanceof p) {
                actualArity = 2;
            } else if (obj instanceof q) {
                actualArity = 3;
            } else if (obj instanceof r) {
                actualArity = 4;
            } else if (obj instanceof s) {
                actualArity = 5;
            } else if (obj instanceof t) {
                actualArity = 6;
            } else if (obj instanceof u) {
                actualArity = 7;
            } else if (obj instanceof v) {
                actualArity = 8;
            } else if (obj instanceof w) {
                actualArity = 9;
            } else if (obj instanceof kotlin.jvm.functions.b) {
                actualArity = 10;
            } else if (obj instanceof kotlin.jvm.functions.c) {
                actualArity = 11;
            } else if (obj instanceof kotlin.jvm.functions.d) {
                actualArity = 12;
            } else if (obj instanceof kotlin.jvm.functions.e) {
                actualArity = 13;
            } else if (obj instanceof kotlin.jvm.functions.f) {
                actualArity = 14;
            } else if (obj instanceof kotlin.jvm.functions.g) {
                actualArity = 15;
            } else if (obj instanceof kotlin.jvm.functions.h) {
                actualArity = 16;
            } else if (obj instanceof kotlin.jvm.functions.i) {
                actualArity = 17;
            } else if (obj instanceof kotlin.jvm.functions.j) {
                actualArity = 18;
            } else if (obj instanceof k) {
                actualArity = 19;
            } else if (obj instanceof m) {
                actualArity = 20;
            } else if (obj instanceof n) {
                actualArity = 21;
            } else if (obj instanceof o) {
                actualArity = 22;
            } else {
                // An object of none of the listed types gets -1, which fails any non-negative
                // arity.
                actualArity = -1;
            }
            matches = actualArity == arity;
        }
        // A null obj skips the throw and is returned as is, whatever the arity. For example, a p
        // instance checked against 2 passes, while against 3 it throws with a message naming
        // kotlin.jvm.functions.Function3.
        if (obj != null && !matches) {
            String expectedType = "kotlin.jvm.functions.Function" + arity;
            String actualType = obj.getClass().getName();

            ClassCastException e = new ClassCastException(actualType + " cannot be cast to " + expectedType);
            String currentClassName = j.class.getName();
            f.f(e, currentClassName);
            throw e;
        }
        return obj;
    }
}
