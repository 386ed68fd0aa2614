/*
 * Declares an empty class with an empty companion object and no members.
 */
package com.oplus.nearx.track.internal.utils

class HashHolder {
    companion object
}
