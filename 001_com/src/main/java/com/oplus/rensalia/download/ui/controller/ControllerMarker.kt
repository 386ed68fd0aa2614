/*
 * Declares an empty internal interface that has no members or behaviour of its own.
 */
package com.oplus.rensalia.download.ui.controller

internal interface ControllerMarker
