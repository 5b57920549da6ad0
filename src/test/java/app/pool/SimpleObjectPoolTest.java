/*
 * Pins the pool's contract: last in, first out, a capacity of at least one, false when full, and
 * an exception for an instance that is already pooled.
 */
package app.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimpleObjectPoolTest {

    @Test
    public void acquireGivesBackTheNewestInstanceFirst() {
        ObjectPool pool = new SimpleObjectPool(2);
        assertTrue(pool.release("a"));
        assertTrue(pool.release("b"));
        assertEquals("b", pool.acquire());
        assertEquals("a", pool.acquire());
        assertNull(pool.acquire());
    }

    @Test
    public void aFullPoolRefusesAndADoubleReleaseThrows() {
        ObjectPool pool = new SimpleObjectPool(1);
        Object kept = new Object();
        assertTrue(pool.release(kept));
        // The same instance again throws even though the pool is full, so the duplicate check
        // comes before the capacity check.
        assertThrows(IllegalStateException.class, () -> pool.release(kept));
        assertFalse(pool.release(new Object()));
    }

    @Test
    public void aPoolSizeBelowOneIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new SimpleObjectPool(0));
    }
}
