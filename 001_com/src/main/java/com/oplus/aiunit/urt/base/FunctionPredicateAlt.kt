/*
 * A lambda-backed Predicate like the one above, except that it accepts null and passes it straight
 * to the lambda.
 */
package com.oplus.aiunit.urt.base

import java.util.function.Predicate

class FunctionPredicateAlt(val function: (Any?) -> Boolean) : Predicate<Any?> {
    override fun test(t: Any?): Boolean {
        return function.invoke(t)
    }
}
