/*
 * Installs a downloaded unit from filePath through the IUnitManager held in storage. It then
 * records state 5 for the file's unitId in fileStates and reports that same state, with fromBreak,
 * to handleFileFinished.
 */
package com.oplus.rensalia.download.manager.priority

import com.oplus.rensalia.downloadmanager.data.AIFile
import java.io.File
import app.unit.schedule.IUnitManager

internal fun AbsPriorityDownloadSlice.executeInstall(file: AIFile, filePath: String, fromBreak: Boolean) {
    val unitManager: IUnitManager = storage.value
    unitManager.installUnit(file.unitId.toString(), file.unitVersion.toInt(), File(filePath), file.unitType)
    fileStates[file.unitId] = 5

    AbsPriorityDownloadSlice.handleFileFinished(this, 5, file, filePath, fromBreak)
}
