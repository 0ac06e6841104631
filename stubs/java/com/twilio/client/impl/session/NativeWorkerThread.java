/*
 * Stand-in for the voice SDK's native worker thread attachment (not served); the in-process
 * switchboard has no native side, so there is nothing to attach or release.
 */
package com.twilio.client.impl.session;

public class NativeWorkerThread {

    public void destroy() {
    }
}
