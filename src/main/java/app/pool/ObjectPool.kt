package app.pool

/**
 * A pool of reusable instances.
 */
interface ObjectPool {

    /**
     * Returns a pooled instance, or null when the pool is empty.
     */
    fun acquire(): Any?

    /**
     * Puts an instance back in the pool; returns false when the pool has no room for it.
     */
    fun release(instance: Any): Boolean
}
