/*
 * Makes Hystrix carry the current request's logging attributes onto command threads. Each callable
 * is wrapped with attributes captured at wrap time, installed before it runs and cleared
 * afterwards.
 */
package com.fensarix.hystrix.log;

import com.fensarix.logging.log.CurrentRequestAttributes;
import com.fensarix.logging.log.CurrentRequestLogger;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;

import java.util.concurrent.Callable;

public class LogAwareStrategy extends HystrixConcurrencyStrategy {

    @Override
    public <T> Callable<T> wrapCallable(Callable<T> callable) {

        // Captured on the thread that submits the command, so these are the caller's attributes.
        return new CurrentRequestWrapper<>(callable, CurrentRequestLogger.currentAttributes());
    }

    private static class CurrentRequestWrapper<T> implements Callable<T> {

        private final Callable<T> callable;

        private final CurrentRequestAttributes requestAttributes;

        public CurrentRequestWrapper(Callable<T> callable, CurrentRequestAttributes requestAttributes) {
            this.callable = callable;
            this.requestAttributes = requestAttributes;
        }

        @Override
        public T call() throws Exception {
            try {
                CurrentRequestLogger.setAttributes(requestAttributes);
                return callable.call();
            } finally {
                // Clearing in finally stops attributes leaking to the next task on the pooled
                // thread, even when the call throws.
                CurrentRequestLogger.clearAttributes();
            }
        }
    }
}
