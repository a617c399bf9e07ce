/*
 * Supplies a deferred result for DownstreamResponseHandler to run and catch.
 */
package com.fensarix.hystrix.downstream;

public interface RestCall<T> {

    T call();
}
