package com.oplus.rensalia.configuration

import com.oplus.rensalia.configuration.database.ConfigDataBaseManager
import keys.Qualifier
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent

class InjectConfigDataBaseManager(val thisInject : KoinComponent, val qualifier: Qualifier?, val parameters: (() -> Any?)?) : () -> Any? {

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
        ).b(parameters, ConfigDataBaseManager::class, qualifier)
    }
}
