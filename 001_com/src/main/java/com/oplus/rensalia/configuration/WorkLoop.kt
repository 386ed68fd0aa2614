/*
 * Mutable holder of a loop Int and a nullable subOrder list.
 */
package com.oplus.rensalia.configuration

class WorkLoop {
    var loop: Int = 0
    var subOrder: List<Int>? = null

    override fun toString(): String {
        return "{loop : $loop, subOrder : $subOrder}"
    }
}
