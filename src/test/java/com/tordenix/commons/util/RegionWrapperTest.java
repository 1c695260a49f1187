package com.tordenix.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RegionWrapperTest {

    @Test
    void looksUpRegionsInEachBundledList() {
        // Each region type must have a bundled list that is not empty.
        for (RegionWrapper.RegionType type : RegionWrapper.RegionType.values()) {
            assertFalse(RegionWrapper.getAllRegion(type).isEmpty(), type.name());
        }
        assertEquals("China (Shanghai)", RegionWrapper.getRegion("cn-shanghai", RegionWrapper.RegionType.ECS).getRegionName());
        assertEquals("cn-hangzhou", RegionWrapper.getRegionIdByName("China (Hangzhou)", RegionWrapper.RegionType.FC));
        assertTrue(RegionWrapper.volidateRegion("ap-southeast-1", RegionWrapper.RegionType.SAE));
        // Not even the All list holds this id.
        assertFalse(RegionWrapper.volidateRegion("mars-1", RegionWrapper.RegionType.All));
        assertNull(RegionWrapper.getRegionByName("Mars", RegionWrapper.RegionType.EDAS));
    }

    @Test
    void currentRegionFallsBackToTheStoredDefault() {
        List<String> stored = new ArrayList<>();
        List<Exception> logged = new ArrayList<>();

        // An empty id falls back to the first region of the All list, whose id is stored through
        // the callback.
        RegionModel region = RegionWrapper.getCurrentRegion("", stored::add, (m, e) -> logged.add(e));
        assertEquals(List.of(region.getRegionId()), stored);
        assertEquals(RegionWrapper.getAllRegion(RegionWrapper.RegionType.All).get(0).getRegionId(), region.getRegionId());

        // A known id is returned as is and an unknown one gives null; neither stores nor logs
        // anything.
        assertEquals("cn-beijing", RegionWrapper.getCurrentRegion("cn-beijing", stored::add, (m, e) -> logged.add(e)).getRegionId());
        assertNull(RegionWrapper.getCurrentRegion("mars-1", stored::add, (m, e) -> logged.add(e)));
        assertTrue(logged.isEmpty());

        // Unlike "", null gives a region with a null id, logs one exception and stores nothing.
        RegionModel blank = RegionWrapper.getCurrentRegion(null, stored::add, (m, e) -> logged.add(e));
        assertNotNull(blank);
        assertNull(blank.getRegionId());
        assertEquals(1, logged.size());
        assertEquals(1, stored.size());
    }
}
