/*
 * Loads region lists from JSON classpath resources chosen by RegionType, and looks regions up by
 * id or name. getAllRegion reads the whole resource, joins its lines and parses them with Gson
 * into a list of RegionModel. Each lookup method calls it afresh and scans that list in order,
 * returning the first match. getAllRegion is synchronized on the class, so concurrent callers read
 * resources one at a time. getCurrentRegion falls back to the first region of the All list when
 * given an empty id, and records that region in the local store.
 */
package com.tordenix.commons.util;

import com.tordenix.commons.function.LocalLog;
import com.tordenix.commons.function.LocalStore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RegionWrapper {

    /**
     * Selects the resource getAllRegion reads; each constant maps to its own JSON file under /etc
     * on the classpath.
     */
    public enum RegionType {
        //所有地区
        All,
        //ECS使用的地区
        ECS,
        //ACS使用的地区
        ACS,

        //EDAS使用的地区
        EDAS,

        //SAE使用的地区
        SAE,

        FC
    }

    private static Logger logger = LogManager.getLogger(RegionWrapper.class);

    public static synchronized List<RegionModel> getAllRegion(RegionType type) {
        StringBuilder regionString = new StringBuilder();
        String regionJson = null;
        switch (type) {
            case All:
                regionJson = "/etc/AllRegion.json";
                break;
            case ACS:
                regionJson = "/etc/AcsRegion.json";
                break;
            case ECS:
                regionJson = "/etc/EcsRegion.json";
                break;
            case EDAS:
                regionJson = "/etc/EdasRegion.json";
                break;
            case SAE:
                regionJson = "/etc/SaeRegion.json";
                break;
            case FC:
                regionJson = "/etc/FcRegion.json";
                break;
            default:
                throw new IllegalArgumentException("type not supported");
        }
        // The leading slash makes Class.getResourceAsStream resolve from the classpath root rather
        // than from this class's package.
        InputStream is = RegionWrapper.class.getResourceAsStream(regionJson);

        InputStreamReader isr = null;
        BufferedReader br = null;
        // Read errors are logged rather than thrown, so whatever text was gathered so far,
        // possibly none, still goes to Gson below.
        try {
            isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                regionString.append(line);
            }
        } catch (Exception e) {
            logger.error(e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (isr != null) {
                    isr.close();
                }
                is.close();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        // For empty content Gson.fromJson returns null rather than an empty list.
        Gson gson = new Gson();
        return gson.fromJson(regionString.toString(), new TypeToken<List<RegionModel>>() {
        }.getType());
    }

    /**
     * Returns the first region whose id equals regionId, or null when none matches.
     */
    public static RegionModel getRegion(String regionId, RegionType type) {
        for (RegionModel r : getAllRegion(type)) {
            if (r.getRegionId().equals(regionId)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Runs the same scan as getRegion but reports only whether a match exists. The argument is the
     * receiver of equals, so regionId must not be null.
     */
    public static boolean volidateRegion(String regionId, RegionType type) {
        for (RegionModel region : getAllRegion(type)) {
            if (regionId.equals(region.getRegionId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on region name and returns that region's id, or null when no name matches;
     * getRegionByName returns the whole model instead.
     */
    public static String getRegionIdByName(String regionName, RegionType type) {
        for (RegionModel region : getAllRegion(type)) {
            if (region.getRegionName().equals(regionName)) {
                return region.getRegionId();
            }
        }
        return null;
    }

    public static RegionModel getRegionByName(String regionName, RegionType type) {
        for (RegionModel region : getAllRegion(type)) {
            if (region.getRegionName().equals(regionName)) {
                return region;
            }
        }
        return null;
    }

    /**
     * An empty regionId selects the first region of the All list and stores its id as the default
     * region; any other id is looked up across all regions. Exceptions, including the one a null
     * regionId raises at isEmpty, are logged through localLog. The method then returns whatever
     * region holds at that point, which is a new empty RegionModel if the failure came before any
     * assignment.
     */
    public static RegionModel getCurrentRegion(String regionId, LocalStore localStore, LocalLog localLog) {
        RegionModel region = new RegionModel();
        try {
            if (regionId.isEmpty()) {
                region = getAllRegion(RegionType.All).get(0);
                localStore.setDefaultRegion(region.getRegionId());
            } else {
                region = RegionWrapper.getRegion(regionId, RegionType.All);
            }
        } catch (Exception e) {
            localLog.log("Exception while get current region:", e);
        }
        return region;
    }
}
