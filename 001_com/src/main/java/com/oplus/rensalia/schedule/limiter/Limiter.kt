/*
 * Marker interface with no members that serves as the common type of the limiter classes.
 */
package com.oplus.rensalia.schedule.limiter

interface Limiter
