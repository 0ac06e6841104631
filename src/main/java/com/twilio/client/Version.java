/*
 * Defines one public string constant in an abstract, non-instantiable class.
 */
package com.twilio.client;

/**
 * Holds version-specific constants
 *
 */
public abstract class Version {

    public static final String SDK_VERSION = "1.2.7-7fbbd5e";

}
