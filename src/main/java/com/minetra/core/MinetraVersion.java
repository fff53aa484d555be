package com.minetra.core;

/**
 * MinetraVersion gives versioning info.
 *
 */
public final class MinetraVersion {
  /**
   * Returned as is, so callers get the "xDB " prefix with the number.
   */
  private static final String MINETRA_VERSION_NUMBER = "xDB 9.0.1";

  /**
   * Returns the complete xDB version number as a String.
   * @return String with xDB version number (e.g. "xDB 4.0.7")
   */
  public static String getMinetraVersionNumber() {
    return (MINETRA_VERSION_NUMBER);
  }
}
