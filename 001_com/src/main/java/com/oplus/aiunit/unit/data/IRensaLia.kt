/*
 * Extends IUnit with a preload step that returns an ErrorCode and a stop check for a parameter
 * package.
 */
package com.oplus.aiunit.unit.data

import com.oplus.aiunit.core.IUnit
import com.oplus.aiunit.core.ParamPackage
import com.oplus.aiunit.core.protocol.common.ErrorCode

interface IRensaLia: IUnit {
    fun preLoad(paramPackage: ParamPackage?): ErrorCode

    fun isStopped(param: ParamPackage): Boolean
}
