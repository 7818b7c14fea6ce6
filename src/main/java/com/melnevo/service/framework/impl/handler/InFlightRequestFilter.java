package com.melnevo.service.framework.impl.handler;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the requests currently in flight and allows waiting until all of them are done. New requests can be
 * blocked meanwhile (answered with 503); requests to the control path are neither blocked nor counted.
 */
public class InFlightRequestFilter implements Filter {

    /**
     * Volatile so a block set on one thread is seen by request threads without locking.
     */
    private volatile boolean blockNewRequests = false;
    private AtomicInteger activeRequestCount = new AtomicInteger();
    private static final String CONTROL_PATH = "/api/test-state-reset";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        blockNewRequests = false;
        // Replaces the counter object, so its state starts at zero each time the filter is
        // initialized.
        activeRequestCount = new AtomicInteger();
    }

    public void blockNewRequests() {
        blockNewRequests = true;
    }

    public void unblockNewRequests() {
        blockNewRequests = false;
    }

    public void waitForActiveRequestsToComplete() throws InterruptedException {
        // Polls every 100 ms with no timeout. If the control request itself runs this wait, it
        // does not hold the count above zero, because control requests are never counted.
        while (activeRequestCount.get() > 0) {
            Thread.sleep(100); // Wait for active requests to complete
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // Extract the request path
        String requestPath = httpRequest.getRequestURI();

        // Determine if the request is for the control path
        boolean isControlRequest = requestPath.contains(CONTROL_PATH);


        // Track active requests only for non-control requests
        if (!isControlRequest) {
            // Counted before the block check, so a waiter that sees zero cannot miss a request that
            // then proceeds; a request rejected with 503 gives its count back before returning.
            activeRequestCount.incrementAndGet();
        }

        // Block new requests except for the control path
        if (blockNewRequests && !isControlRequest) {
            activeRequestCount.decrementAndGet();
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                    "Server is processing pending requests and cannot accept new requests at this time.");
            return;
        }

        try {
            chain.doFilter(request, response);
        } finally {
            // Decrement the count only for non-control requests
            if (!isControlRequest) {
                activeRequestCount.decrementAndGet();
            }
        }

    }
}
