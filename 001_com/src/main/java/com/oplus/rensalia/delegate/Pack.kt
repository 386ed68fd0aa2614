/*
 * Base type that AIDelegate passes to and returns from processors, holding one Bundle.
 */
package com.oplus.rensalia.delegate

import android.os.Bundle

open class Pack(val data: Bundle)
