package com.tordenix.commons.dubbo;

/**
 * Build systems a generator can emit files for.
 */
public enum ProjectType {

    MAVEN, GRADLE;

}
