/*
 * Flattens scope trees depth-first, each parent before its children, into an ordered set.
 */
package app.scope.registry

object ScopeUtils {

    @JvmStatic
    fun collectScopes(scopes: List<Scope2>, result: LinkedHashSet<Scope2>) {
        for (scope in scopes) {
            result.add(scope)
            // 递归遍历子 Scope
            collectScopes(scope.childScopes, result)
        }
    }

}
