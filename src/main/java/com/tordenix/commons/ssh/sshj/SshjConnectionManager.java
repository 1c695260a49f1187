package com.tordenix.commons.ssh.sshj;

import com.tordenix.commons.ssh.HostSettings;
import com.tordenix.commons.ssh.IConnection;
import com.tordenix.commons.ssh.IConnectionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ssh connection over SSHJ, the default library
 */
public enum SshjConnectionManager implements IConnectionManager<SshjConnection> {

    INSTANCE;

    private static Logger logger = LogManager.getLogger(SshjConnectionManager.class);

    /**
     * Connects to each host of the proxy chain in turn, the first directly and each later one
     * through a direct connection of the one before it.
     */
    @Override
    public SshjConnection makeConnection(HostSettings host) throws Exception {
        if (null == host) {
            throw new Exception("HostSettings can not be null");
        }

        // Push adds at the head, so the chain runs from the outermost proxy to the target. For
        // example, T behind P behind Q gives [Q, P, T].
        LinkedList<HostSettings> hostChain = new LinkedList<>();
        HostSettings temp = host;
        do {
            hostChain.push(temp);
            temp = temp.getProxy();
        } while (temp != null);
        logger.debug("proxy machines count: {}", hostChain.size() - 1);

        List<SSHClient> clients = new ArrayList<>();
        for (HostSettings hostSettings : hostChain) {
            logger.debug("try to connect to machine: {}", hostSettings.getHost());
            // The hop this host is reached through; null for the first.
            SSHClient previous = clients.isEmpty() ? null : clients.get(clients.size() - 1);
            SSHClient client = new SSHClient();
            // Added before connecting, so a failure below also closes this half-opened client.
            clients.add(client);
            try {
                client.addHostKeyVerifier(new PromiscuousVerifier());
                client.setConnectTimeout(IConnection.DEFAULT_CONN_TIMEOUT);
                client.setTimeout(IConnection.DEFAULT_CONN_TIMEOUT);
                if (previous == null) {
                    client.connect(hostSettings.getHost(), hostSettings.getPort());
                } else {
                    client.connectVia(previous.newDirectConnection(hostSettings.getHost(), hostSettings.getPort()));
                }
                authenticate(client, hostSettings);
            } catch (Exception e) {
                // Closes every client opened so far, newest first, before rethrowing the original
                // error.
                for (int i = clients.size() - 1; i >= 0; i--) {
                    try {
                        clients.get(i).close();
                    } catch (Exception e1) {
                        // close silently
                    }
                }
                throw e;
            }
            logger.debug("connect to {} success", hostSettings.getHost());
        }
        // The last client is the target host that SshjConnection works on.
        return new SshjConnection(clients);
    }

    private void authenticate(SSHClient client, HostSettings hostSettings) throws Exception {
        // A password wins over a key; an empty string counts as unset.
        if (hostSettings.getPassword() != null && !hostSettings.getPassword().isEmpty()) {
            logger.debug("using password to connect {}", hostSettings.getHost());
            client.authPassword(hostSettings.getUser(), hostSettings.getPassword());
        } else if (hostSettings.getPrivateKey() != null && !hostSettings.getPrivateKey().isEmpty()) {
            File privateKey = new File(hostSettings.getPrivateKey());
            if (!privateKey.exists() || !privateKey.isFile()) {
                logger.debug("private key not found in location: {}", hostSettings.getPrivateKey());
                throw new Exception("private key does not exist");
            }
            if (hostSettings.getKeyphrase() != null && !hostSettings.getKeyphrase().isEmpty()) {
                logger.debug("using key with passphrase to connect {}", hostSettings.getHost());
                client.authPublickey(hostSettings.getUser(),
                        client.loadKeys(hostSettings.getPrivateKey(), hostSettings.getKeyphrase()));
            } else {
                logger.debug("using key without passphrase to connect {}", hostSettings.getHost());
                client.authPublickey(hostSettings.getUser(), client.loadKeys(hostSettings.getPrivateKey()));
            }
        } else {
            // With neither set, the error is logged and auth is still attempted with the user
            // alone.
            logger.error("host settings is wrong of {}", hostSettings.getHost());
            client.auth(hostSettings.getUser());
        }
    }
}
