package ly.img.android.pesdk.utils

/**
 * A shared instance, made by [factory] on the first [acquire] and dropped when the last user calls [destroy].
 */
class SingletonReference<T : Any>(private val factory: () -> T) {
    private var instance: T? = null
    private var users = 0

    val value: T
        @Synchronized get() = instance ?: throw IllegalStateException("Not acquired")

    @Synchronized
    fun acquire() {
        if (instance == null) instance = factory()
        users++
    }

    @Synchronized
    fun destroy() {
        if (--users <= 0) {
            users = 0
            instance = null
        }
    }
}
