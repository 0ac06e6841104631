/* Stand-in for the push SDK's messaging constants (Play services, not served). */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
