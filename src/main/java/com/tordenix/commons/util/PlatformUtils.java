package com.tordenix.commons.util;

public class PlatformUtils {

  // IDEA is detected by the presence of its Project class on the classpath
  public static Platform getPlatform() {
    try {
      Class.forName("com.intellij.openapi.project.Project");
      return Platform.IDEA;
    } catch (ClassNotFoundException e) {
      return Platform.ECLIPSE;
    }
  }
}
