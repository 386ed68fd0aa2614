package app.singleton

/**
 * 单例实现: a companion object extends this with the class's constructor, and getInstance builds
 * the one instance from the argument of the first call; later arguments are ignored.
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                creator = null
            }
        }
    }
}
