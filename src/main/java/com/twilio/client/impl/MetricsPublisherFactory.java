/*
 * Lets callers obtain a MetricsPublisher without knowing how it is created.
 */
package com.twilio.client.impl;

public interface MetricsPublisherFactory {

    MetricsPublisher get();
}
