/*
 * Sets request attributes on the test thread and runs a callable wrapped by LogAwareStrategy on a
 * worker thread, which must see the same instance. An unwrapped callable run afterwards on that
 * worker must then see none, so the wrapper removes the attributes once the call is done.
 */
package com.fensarix.hystrix.log;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fensarix.logging.log.CurrentRequestAttributes;
import com.fensarix.logging.log.CurrentRequestLogger;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

class LogAwareStrategyTest {

    @Test
    void callingThreadAttributesFollowTheCallableAndAreClearedAfterwards() throws Exception {
        CurrentRequestAttributes attributes = new CurrentRequestAttributes(Collections.singletonMap("requestId", "r-1"));
        CurrentRequestLogger.setAttributes(attributes);
        // One worker thread makes both submissions run on the same thread, which is what makes the
        // null check meaningful.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            assertSame(attributes, pool.submit(new LogAwareStrategy().wrapCallable(CurrentRequestLogger::currentAttributes)).get());
            assertNull(pool.submit(CurrentRequestLogger::currentAttributes).get());
        } finally {
            pool.shutdown();
            // Clears the test thread's attributes so they do not reach later tests.
            CurrentRequestLogger.clearAttributes();
        }
    }
}
