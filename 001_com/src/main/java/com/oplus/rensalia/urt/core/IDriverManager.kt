/*
 * Contract for launching a unit by id and name, and for reporting when a unit's computation
 * finishes.
 */
package com.oplus.rensalia.urt.core

import java.io.IOException

/**
 * Unit行为管理
 */
interface IDriverManager {

    @Throws(IOException::class, InterruptedException::class)
    fun launch(id: Int, name: String): BaseUnit

    /**
     * 当某个算法Unit结果计算完成后调用
     *
     * @param id 算法标识
     */
    fun processing(id: Int, version: Int)
}
