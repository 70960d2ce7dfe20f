package com.zenrarix.policesiren;

/**
 * Logging hook; messages are discarded.
 */
public class Logger {
  /**
   * The body is empty, but callers still build their arguments, such as concatenated strings.
   */
  public static final void log(String text) {
  }
}
