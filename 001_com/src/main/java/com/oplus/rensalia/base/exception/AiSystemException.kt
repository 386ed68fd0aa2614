/*
 * An exception that carries a numeric error code besides its message and cause.
 */
package com.oplus.rensalia.base.exception

open class AiSystemException(val code: Int, message: String = "", cause: Throwable? = null) :
  Exception(message, cause)
