/*
 * Single-method callback that hands each UnitProcHighTrack value to its implementer.
 */
package app.dcs

import com.oplus.rensalia.third.dcs.data.UnitProcHighTrack

interface DcsCallback {
    fun onData(data: UnitProcHighTrack)
}
