package com.tordenix.commons.util;

/**
 * Identifies which IDE the plugin is running in.
 */
public enum Platform {
  /**
   * IntelliJ IDEA
   */
  IDEA,
  /**
   * Eclipse
   */
  ECLIPSE
}
