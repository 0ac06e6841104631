/*
 * Lazy holder idiom: the JVM builds the publisher when get first touches InstanceHolder, and every
 * get returns that one instance.
 */
package com.twilio.client.impl;

public class MetricsPublisherSingleton implements MetricsPublisherFactory {
    public static final MetricsPublisherFactory INSTANCE = new MetricsPublisherSingleton();

    private static class InstanceHolder {
        public static final MetricsPublisher INSTANCE = new MetricsPublisher();
    }

    @Override
    public MetricsPublisher get() {
        return InstanceHolder.INSTANCE;
    }
}
