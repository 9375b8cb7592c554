package ly.img.android.pesdk.utils

/**
 * Holds one instance, made when it is first used, until [release].
 */
class ConditionalCache<T : Any> {
    private var instance: T? = null

    @Synchronized
    fun useOrCreate(factory: () -> T): T = instance ?: factory().also { instance = it }

    /**
     * The instance, made with the no-argument constructor of [R] if there is none.
     */
    inline fun <reified R : T> ensureInstance(): R = useOrCreate { R::class.java.getDeclaredConstructor().newInstance() } as R

    @Synchronized
    fun release() {
        instance = null
    }
}
