/*
 * An Exception subclass that carries only a message string and adds no fields.
 */
package com.oplus.rensalia.update.acdp.configUrl.data

class RequestException(message: String): Exception(message) {
}
