package com.tordenix.commons.dubbo;

public class DubboUtils {

    /**
     * True when the version is at or above the given major.minor.revision, e.g. "2.6.5" against
     * 2,6,1 gives true. Extra segments are ignored, and fewer than three throw.
     */
    public static boolean isDubboAfterXXX(String dubboVersion, int majorNumber2Compare, int minorNumber2Compare, int revisionNumber2Compare) {
        //eg:2.5.7
        String[] versionSegments = dubboVersion.split("\\.");
        if (versionSegments.length < 3) {
            throw new RuntimeException("the format of version is invalid");
        }
        int majorNumber = Integer.parseInt(versionSegments[0]);
        int minorNumber = Integer.parseInt(versionSegments[1]);
        int revisionNumber = Integer.parseInt(versionSegments[2]);
        if (majorNumber > majorNumber2Compare) {
            return true;
        } else if (majorNumber == majorNumber2Compare && minorNumber > minorNumber2Compare) {
            return true;
        } else if (majorNumber == majorNumber2Compare && minorNumber == minorNumber2Compare && revisionNumber >= revisionNumber2Compare) {
            return true;
        } else {
            return false;
        }
    }

}
