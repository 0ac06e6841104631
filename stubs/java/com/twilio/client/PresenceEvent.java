/* Stand-in for the voice SDK's presence event (not served); the switchboard sends none. */
package com.twilio.client;

public class PresenceEvent {
}
