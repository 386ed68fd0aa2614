package app.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import org.koin.core.component.KoinComponent
import org.koin.core.scope.Scope

/**
 * Builds fragments through Koin when it can resolve the class, otherwise through the default
 * FragmentFactory.
 */
class KoinFragmentFactory : FragmentFactory(), KoinComponent {
    private val scope : Scope? = null
    override fun instantiate(classLoader : ClassLoader, className : String): Fragment {
        // An unknown class name throws here before any fallback.
        val clazz = Class.forName(className).kotlin
        // Resolve from the own scope if set, otherwise from the root scope of Koin
        val fragment = if (scope != null) {
            scope.getOrNull<Fragment>(clazz)
        } else {
            getKoin().getOrNull<Fragment>(clazz)
        }
        // A null result falls back to default reflective construction.
        return fragment ?: super.instantiate(classLoader, className)
    }
}
