/*
 * Stand-in for Fabric's Kit (crash reporting service, not served here): a part handed to Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
