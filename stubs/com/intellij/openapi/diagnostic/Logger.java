// Stand-in for the host IDE's logging: each logger writes through java.util.logging under its category.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

public final class Logger {
  private final java.util.logging.Logger delegate;

  private Logger(java.util.logging.Logger delegate) {
    this.delegate = delegate;
  }

  public static Logger getInstance(Class<?> category) {
    return new Logger(java.util.logging.Logger.getLogger(category.getName()));
  }

  public static Logger getInstance(String category) {
    return new Logger(java.util.logging.Logger.getLogger(category));
  }

  /**
   * The message is never used here; the platform's assertTrue logs the given message.
   */
  public boolean assertTrue(boolean value, Runnable message) {
    if (!value) error(new AssertionError("Assertion failed"));
    return value;
  }

  public void error(Throwable t) {
    delegate.log(Level.SEVERE, t.toString(), t);
  }

  public void error(String message) {
    error(message, null);
  }

  public void error(String message, Throwable t) {
    delegate.log(Level.SEVERE, message, t);
  }

  public void info(String message) {
    delegate.info(message);
  }

  public void debug(String message) {
    delegate.fine(message);
  }

  public void warn(String message) {
    warn(message, null);
  }

  public void warn(String message, Throwable t) {
    delegate.log(Level.WARNING, message, t);
  }

  public void warn(Throwable t) {
    warn(t.toString(), t);
  }

  public boolean isTraceEnabled() {
    return delegate.isLoggable(Level.FINEST);
  }

  public void trace(String message) {
    delegate.finest(message);
  }
}
