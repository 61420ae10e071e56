package com.zalmerel.spine.huvendor;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

/**
 * MIRetryHandler
 * Retries a failed request up to "retries" times, "timeout" seconds apart.
 */
public class MIRetryHandler implements HttpRequestRetryHandler {
    private final int retries;
    private final int timeout;

    public MIRetryHandler(int retries, int timeout) {
        this.retries = retries;
        this.timeout = timeout;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        // executionCount starts at 1, so retries = 2 allows calls 1 and 2 and refuses call 3.
        if (executionCount > retries) {
            return false;
        }
        try {
            // Blocks the request's thread. The long literal keeps the product from overflowing
            // int.
            Thread.sleep(timeout * 1000L);
        } catch (InterruptedException e) {
            // a cancelled request is not tried again
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }
}
// end class
