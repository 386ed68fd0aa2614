/*
 * Models a scope with a random UUID identity, a set of single-instance factories, a map of
 * factories keyed by a mapping string, linked qualifiers and child scopes. Equality and hashing
 * use only the id, so two scopes with identical contents stay distinct.
 */
package app.scope.registry

import indexing.Logger2
import keys.Qualifier
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.instance.c_2

import java.util.UUID

class Scope2(
    val isRoot: Boolean = false
) {

    val id: String = UUID.randomUUID().toString()
    val instanceFactories: HashSet<SingleInstanceFactory<*>> = HashSet<SingleInstanceFactory<*>>()
    val factoriesByMapping: HashMap<String, c_2<*>> = HashMap<String, c_2<*>>()
    val linkedScopes: HashSet<Qualifier> = HashSet<Qualifier>()
    /**
     * ScopeUtils.collectScopes walks this list recursively.
     */
    val childScopes: ArrayList<Scope2> = ArrayList<Scope2>()

    fun registerFactory(instanceFactory2: c_2<*>) {
        val definition = instanceFactory2.a

        // Logger2.h builds the key from three definition fields. Because put replaces, a second
        // factory with the same key overwrites the first.
        val mapping: String = Logger2.h(definition.b_3, definition.c, definition.a)
        factoriesByMapping.put(mapping, instanceFactory2)
    }

    fun registerSingleFactory(instanceFactory:SingleInstanceFactory<*>) {
        // A HashSet, so adding an equal factory again has no effect.
        instanceFactories.add(instanceFactory)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val scope: Scope2 = other as Scope2
        return id == scope.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
