package com.tordenix.commons.ssh;

import com.tordenix.commons.ssh.jsch.JSchConnectionManager;
import com.tordenix.commons.ssh.sshj.SshjConnectionManager;

/**
 * Builds connections for one SSH library. defaultManager returns the singleton chosen by the
 * system property that SshUtils reads.
 */
public interface IConnectionManager<T extends IConnection> {
    /**
     * create ssh/jsch connection to host ip
     * @param host
     * @return
     * @throws Exception
     */
    T makeConnection(HostSettings host) throws Exception;

    /**
     * current ssh client
     * @return
     */
    static IConnectionManager defaultManager() {
        switch (SshUtils.currentSshLibrary()) {
            case JSCH:
                return JSchConnectionManager.INSTANCE;
            case SSHJ:
                return SshjConnectionManager.INSTANCE;
            default:
                // Reached only if SshLibrary gains a value without a case here.
                throw new IllegalArgumentException();
        }
    }
}
