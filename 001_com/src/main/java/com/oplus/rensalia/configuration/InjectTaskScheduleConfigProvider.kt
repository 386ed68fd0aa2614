package com.oplus.rensalia.configuration

import com.oplus.aiunit.update.ITaskScheduleConfigProvider
import keys.Qualifier
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

class InjectTaskScheduleConfigProvider(val thisInject : KoinComponent, val qualifier: Qualifier?, val parameters: (() -> Any?)?) : () -> Any? {

    override fun invoke(): Any? {
       // The is-check picks the lookup root. A scope component supplies its own root, and any
       // other component starts from getKoin().
       return (
           if( thisInject is KoinScopeComponent ) {
                thisInject.b()
            }
            else {
                thisInject.getKoin().a.d
            }
        ).b(parameters, ITaskScheduleConfigProvider::class, qualifier)
    }
}
