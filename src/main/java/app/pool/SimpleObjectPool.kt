/*
 * Holds up to maxPoolSize released objects in a fixed array used as a stack: release pushes, and
 * acquire pops the most recently released object or returns null when the pool is empty.
 */
package app.pool

/**
 * A simple object pool implementation.
 *
 * @param maxPoolSize The maximum number of objects the pool can have.
 */
open class SimpleObjectPool(maxPoolSize: Int) : ObjectPool {

    init {
        require(maxPoolSize > 0) { "The max pool size must be > 0" }
    }

    private val instances: Array<Any?> = arrayOfNulls(maxPoolSize)
    private var size: Int = 0

    override fun release(instance: Any): Boolean {
        // Objects are compared by identity; releasing one that is already pooled throws
        // IllegalStateException, while a full pool rejects it by returning false.
        check(!isInPool(instance)) { "Already in the pool!" }

        if (size < instances.size) {
            instances[size++] = instance
            return true
        }

        return false
    }

    override fun acquire(): Any? {
        return if (size > 0) {
            val last = --size
            val instance = instances[last]
            instances[last] = null
            instance
        } else null
    }

    @Suppress("LoopToCallChain")
    private fun isInPool(instance: Any?): Boolean {
        for (i in 0 until size) {
            if (instances[i] === instance) return true
        }
        return false
    }
}
