/* Stand-in for Amazon GameCircle's service states. */
package com.amazon.ags.api;

/**
 * Empty here, unlike GameCircle's status enum.
 */
public enum AmazonGamesStatus {
}
