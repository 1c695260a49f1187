package com.tordenix.commons.cloudnative.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

class AcrRepositoryTest {

    @Test
    void givesTheAddressOfEachRegistryDomain() {
        // An address is the domain of the chosen registry type, then namespace, then name, joined
        // by slashes: "registry-vpc.cn-hangzhou.example/ns/app".
        AcrRepository repo = new Gson().fromJson("{\"repoNamespace\":\"ns\",\"repoName\":\"app\",\"repoDomainList\":"
                + "{\"public\":\"registry.cn-hangzhou.example\",\"vpc\":\"registry-vpc.cn-hangzhou.example\","
                + "\"internal\":\"registry-internal.cn-hangzhou.example\"}}", AcrRepository.class);
        assertEquals("registry.cn-hangzhou.example/ns/app", repo.getRepoAddress(RegistoryType.REGISTRY));
        assertEquals("registry-vpc.cn-hangzhou.example/ns/app", repo.getRepoAddress(RegistoryType.REGISTRY_VPC));
        assertEquals("registry-internal.cn-hangzhou.example/ns/app", repo.getRepoAddress(RegistoryType.REGISTRY_INTERNAL));

        // A repository with no domain list has nothing to look up, so asking for an address
        // throws.
        assertThrows(NullPointerException.class, () -> new AcrRepository().getRepoAddress(RegistoryType.REGISTRY));
    }
}
