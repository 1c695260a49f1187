package com.tordenix.commons.host.service;

import com.tordenix.commons.host.model.Host;

/**
 * The caller's store of hosts.
 */
public interface HostService {
    /**
     * @return the host, or null when there is none with that id
     */
    Host queryHostById(int id);
}
