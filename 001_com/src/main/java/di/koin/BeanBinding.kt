/*
 * Extensions that make an existing Koin definition resolvable by extra types. Each class is
 * appended to the definition's secondaryTypes and mapped in the module, under a key built from
 * class, qualifier and scope qualifier, to the same factory.
 */
package di.koin

import org.koin.core.definition.KoinDefinition
import kotlin.reflect.KClass

internal fun KoinDefinition<*>.bindClass(clazz: KClass<*>) {
    val factory = factory
    val beanDefinition = factory.beanDefinition
    beanDefinition.secondaryTypes = beanDefinition.secondaryTypes + clazz
    val mapping = getMapping(clazz, beanDefinition.qualifier, beanDefinition.scopeQualifier)
    val factoriesByMapping = module.mappings
    factoriesByMapping[mapping] = factory
}

internal fun KoinDefinition<*>.bindClasses(classes: Array<KClass<*>>) {
    val factory = factory
    val beanDefinition = factory.beanDefinition
    beanDefinition.secondaryTypes = beanDefinition.secondaryTypes + classes
    for (clazz in classes) {
        val mapping = getMapping(clazz, beanDefinition.qualifier, beanDefinition.scopeQualifier)
        module.mappings[mapping] = factory
    }
}
