/*
 * Schedules account refreshes at app start and keeps them going through the injected
 * EventScheduler. onAppCreate registers a subscriber for SCHEDULE events, adds an
 * AuthorizeProcessor to AIDelegate, and posts refreshTask with a 1 s delay. When a SCHEDULE event
 * arrives and the last posted job has stopped, the task is posted again with a 60 s delay.
 * refreshIfNeed runs only when AppStatusOwner.isDomestic() is true; it asks AccountService to
 * refresh the login or the token, then records a flag in the "common" store.
 */
package com.oplus.rensalia.account.module

import android.app.Application
import app.account.AccountService
import com.oplus.aiunit.account.AuthorizeProcessor
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.okvrw.OKVRW
import app.event.AIEvent
import kotlinx.coroutines.Job
import org.koin.core.component.inject

class AccountModuleApplication : AppModule {
    companion object {
        const val TAG = "AccountModuleApplication"
        private const val DELAY_REFRESH_APP_START = 1000L
        private const val DELAY_REFRESH_DEFAULT = 60_000L

        private const val ALREADY_REFRESH_ACCOUNT = "already_refresh_account"
    }
    override val priority: Int = 1000

    private var refreshJob: Job? = null

    private val commonRW by lazy { OKVRW.getRW("common") }

    private val refreshTask = Runnable {
        refreshIfNeed()
    }

    private val loginImplWrapper: AccountService by inject()

    private val monitorManager: EventScheduler by inject()

    private val subscriber = object : EventSubscriber {
        override fun observable(): Array<EventId> {
            return arrayOf(EventId.SCHEDULE)
        }

        override fun onEvents(events: List<AIEvent>) {
            //检测轮询任务状态
            val job = refreshJob
            // A null job gives null here, so the task is reposted only when an earlier job exists
            // and is no longer active.
            val inactiveJob = job?.takeIf { !it.isActive }
            inactiveJob?.let { _ ->
                refreshJob = monitorManager.postDelayed(refreshTask, DELAY_REFRESH_DEFAULT)
            }
        }
    }

    override fun onAppCreate(application: Application) {
        monitorManager.registerSubscriber(subscriber)

        // Add Processor
        val authorizeProcessor = AuthorizeProcessor()
        AIDelegate.addProcessor(authorizeProcessor)

        LogUtil.i(TAG, "onAppCreate init end")
        refreshJob = monitorManager.postDelayed(refreshTask, DELAY_REFRESH_APP_START)
    }

    private fun refreshIfNeed() {
        if (!AppStatusOwner.isDomestic()) return

        val alreadyRefresh = commonRW.getBoolean(ALREADY_REFRESH_ACCOUNT, false)
        val login = loginImplWrapper.isAccountLogin(BaseApplication.getApplication())
        val hasToken = loginImplWrapper.getTokenSync(BaseApplication.getApplication()).isNotEmpty()
        // The stored flag limits the login refresh to one run across launches, while the token
        // refresh can repeat. Logged in with an empty token gives refresh(app, true, false) on
        // every run; logged out with the flag unset gives refresh(app, false, true) once.
        val needRefreshLogin = !alreadyRefresh && !login
        val needRefreshToken = login && !hasToken
        if (needRefreshLogin || needRefreshToken) {
            loginImplWrapper.refresh(BaseApplication.getApplication(),needRefreshToken,needRefreshLogin)
            // The flag is also set after a token-only refresh, which stops any later login
            // refresh.
            if (!alreadyRefresh) {
                commonRW.putBoolean(ALREADY_REFRESH_ACCOUNT,true)
            }
        }
    }
}
