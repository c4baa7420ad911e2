package com.garlerex.connector.sdk.logger;

/**
 * Sink for log messages.
 */
public interface LogSink {

  /**
   * Forwards a log message.
   *
   * @param priority the priority of the message
   * @param tag the message tag
   * @param message the message
   * @param throwable the attached {@link Throwable}
   */
  void log(
    int priority, String tag, String message, Throwable throwable);
}
