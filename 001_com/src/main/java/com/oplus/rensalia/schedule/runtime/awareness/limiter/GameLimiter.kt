/*
 * Suspends related units while game mode is on, reacting to GAME_MODE events. applyEventToOaps in
 * ConfigLimiter runs evaluatePolicy on each tracked unit, which returns the configured policy when
 * the event's mode is true and -1 otherwise, so an event with mode false never suspends anything.
 * isLimitEnabled judges from configuration alone whether this limit applies to a unit.
 */
package com.oplus.rensalia.schedule.runtime.awareness.limiter

import app.event.AIEvent
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.RunningInfo
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.GameEvent

/**
 * Limiter for game
 */
internal class GameLimiter : ConfigLimiter() {

    override fun getLimiterName(): String = NAME

    override fun evaluatePolicy(unitConfig: UnitRunningConfig, event: AIEvent): Int {
        val oapName = unitConfig.unitName
        val gameConfig = unitConfig.runningInfo?.game
        // A missing or disabled game config, or a non-game event, returns -1 so the unit is left
        // running.
        if (gameConfig == null || !gameConfig.enable) {
            LogUtil.warn(
                NAME,
                "limit: oapName=$oapName gameConfig=$gameConfig, ignore"
            )
            return -1
        }
        if (event !is GameEvent) {
            LogUtil.warn(
                NAME,
                "limit: oapName=$oapName not game event, ignore"
            )
            return -1
        }
        val curGameState: Boolean = event.mode
        val policy = gameConfig.policy
        // mode true gives the policy; mode false gives -1.
        val curPolicy = if (curGameState) policy else -1
        LogUtil.info(
            NAME,
            "limit: oapName=$oapName curGameState=$curGameState policy=$curPolicy"
        )
        return curPolicy
    }

    override fun isLimitEnabled(runningInfo: RunningInfo): Boolean {
        val config = runningInfo.game
        // A policy below 1 counts as disabled, matching the positive-only suspend in
        // applyEventToOaps.
        return config != null && config.enable && config.policy >= 1
    }

    override fun observable(): Array<EventId> {
        return arrayOf(EventId.GAME_MODE)
    }

    override fun onEvents(events: List<AIEvent>) {
        // Uses only the first event of a batch; an empty list returns at once.
        val event = events.firstOrNull() ?: return
        if (event is GameEvent) {
            LogUtil.info(NAME, "onEvents: game")
            applyEventToOaps(event)
        }
    }

    companion object {
        private const val NAME = "GameLimiter"
    }
}
