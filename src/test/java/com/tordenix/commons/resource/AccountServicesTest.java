package com.tordenix.commons.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tordenix.commons.standin.CloudStandIn;
import com.tordenix.commons.util.AliyunCrmUtils;
import com.tordenix.commons.util.CommonUtils;
import com.aliyuncs.exceptions.ClientException;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AccountServicesTest {

    @Test
    void readsTheAccountItsResourceGroupsAndThisMachinesAddress() throws Exception {
        try (CloudStandIn cloud = new CloudStandIn()) {
            cloud.routeThisJvm();
            cloud.addAccount("ak", "1234567890");
            // 150 groups, checked as a whole count and by unique ids, so a listing that returns
            // only its first page fails.
            for (int i = 0; i < 150; i++) {
                cloud.addResourceGroup("1234567890", "group-" + i);
            }

            assertEquals("1234567890", AliyunCrmUtils.getIdentity("ak", "sk"));
            // An unknown access key is rejected with the service's error code, not an empty
            // identity.
            ClientException unknown = assertThrows(ClientException.class, () -> AliyunCrmUtils.getIdentity("other", "sk"));
            assertEquals("InvalidAccessKeyId.NotFound", unknown.getErrCode());

            // The groups come back complete and in creation order, so index 149 is "group-149".
            List<ResourceGroup> groups = new ResourceService().listResourceGroups("us-west-1", "ak", "sk");
            assertEquals(150, groups.size());
            assertEquals(150, groups.stream().map(ResourceGroup::getId).distinct().count());
            assertEquals("group-149", groups.get(149).getDisplayName());
            assertEquals(List.of("1234567890"), groups.stream().map(ResourceGroup::getAccountId).distinct().collect(Collectors.toList()));

            // With this JVM's traffic routed to the local machine, the address reported is the
            // loopback one.
            assertEquals("127.0.0.1", CommonUtils.getExternalIpMulti());
        }
    }
}
