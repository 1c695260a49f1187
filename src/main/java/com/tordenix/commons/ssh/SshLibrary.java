package com.tordenix.commons.ssh;

/**
 * SSH library
 */
public enum  SshLibrary {
    /**
     * Matched by exact, case-sensitive name against the ACT_CUR_SSH_LIBRARY property.
     */
    JSCH, SSHJ
}
