package com.tordenix.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tordenix.commons.rds.EngineType;
import com.tordenix.commons.rds.RdsInstance;

import java.util.List;

import org.junit.jupiter.api.Test;

class RdsUtilsTest {

    @Test
    void buildsTheJdbcUrlOfAMySqlInstance() {
        RdsInstance instance = new RdsInstance();
        instance.setEngine(EngineType.MySQL);
        instance.setPublicAddress("db.example");
        instance.setPublicPort(3306);
        assertEquals("jdbc:mysql://db.example:3306/app", RdsUtils.getUrlFromRdsInstance(instance, "app"));
        // A blank database name leaves off the path, with no trailing slash.
        assertEquals("jdbc:mysql://db.example:3306", RdsUtils.getUrlFromRdsInstance(instance, " "));

        instance.setEngine(EngineType.PostgreSQL);
        // Only MySQL is supported; any other engine throws.
        assertThrows(IllegalArgumentException.class, () -> RdsUtils.getUrlFromRdsInstance(instance, "app"));
    }

    @Test
    void readsAWhiteListFromATextArea() {
        assertEquals(List.of("203.0.113.2", "203.0.113.0/24", "10.0.0.1"),
                RdsUtils.getIpWhiteListFromTextArea(",203.0.113.2,\n 203.0.113.0/24,,10.0.\r\n0.1,"));
        assertEquals(List.of(), RdsUtils.getIpWhiteListFromTextArea("  "));
    }

    @Test
    void reportsBadAddressesAndPrefixes() {
        // A prefix of 0 is in range, so the all-addresses entry passes.
        assertEquals(List.of(), RdsUtils.validateIpWhiteListTextArea("203.0.113.2,203.0.113.0/24,0.0.0.0/0"));
        // One message per bad entry, in input order; a prefix above 32 is out of range.
        assertEquals(List.of(
                        "1.2.3 length is invalid",
                        "1.2.3.256 has number out of range",
                        "1.2.x.4 has invalid character",
                        "1.2.3.4/1/2 has more than 2 /",
                        "1.2.3.0/33's CIDR out of range",
                        "1.2.3.0/a's CIDR is invalid"),
                RdsUtils.validateIpWhiteListTextArea("1.2.3,1.2.3.256,1.2.x.4,1.2.3.4/1/2,1.2.3.0/33,1.2.3.0/a"));
    }
}
