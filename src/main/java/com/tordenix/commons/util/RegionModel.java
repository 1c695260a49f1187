package com.tordenix.commons.util;

/**
 * One entry of the bundled region lists, filled by Gson.
 */
public class RegionModel {
    /**
     * No setters: Gson fills these fields from JSON keys of the same names.
     */
    private String regionId;
    private String regionName;

    public String getRegionId() {
        return regionId;
    }

    public String getRegionName() {
        return regionName;
    }
}
