package com.garlerex.connector.sdk.logger;

/**
 * This final class declares no members and holds no state.
 */
public final class LoggingExtensionsKt {
}
