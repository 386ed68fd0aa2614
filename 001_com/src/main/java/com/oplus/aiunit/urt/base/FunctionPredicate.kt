/*
 * Adapts a non-null Kotlin lambda to a Java Predicate, and test simply forwards to it.
 */
package com.oplus.aiunit.urt.base

import java.util.function.Predicate

class FunctionPredicate(val function: (Any) -> Boolean) : Predicate<Any> {
    override fun test(t: Any): Boolean {
        return function.invoke(t)
    }
}
