package com.tordenix.commons.ssh.jsch;

import com.tordenix.commons.ssh.HostSettings;
import com.tordenix.commons.ssh.IConnection;
import com.tordenix.commons.ssh.IConnectionManager;
import com.tordenix.commons.util.DebugUtils;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ssh connection
 */
public enum JSchConnectionManager implements IConnectionManager<JSchConnection> {

    /**
     * The single instance, whose JSch object and identity list are shared by every makeConnection
     * call.
     */
    INSTANCE;

    private static Logger logger = LogManager.getLogger(JSchConnectionManager.class);

    /**
     * user jsch connect
     */
    private JSch jSch;

    private JSchConnectionManager() {
        jSch = new JSch();

        JSch.setLogger(null);

        JSch.setLogger(new com.jcraft.jsch.Logger() {

            @Override
            public boolean isEnabled(int level) {
                // Applies to every level. When DebugUtils.isDebug is false, JSch emits nothing,
                // not even errors.
                return DebugUtils.isDebug();
            }

            @Override
            public void log(int level, String message) {
                // Levels not listed here fall through the switch and are dropped.
                switch(level) {
                    case DEBUG:
                        JSchConnectionManager.logger.debug(message);
                        break;
                    case ERROR:
                    case FATAL:
                        JSchConnectionManager.logger.error(message);
                        break;
                    case INFO:
                        JSchConnectionManager.logger.info(message);
                        break;
                    case WARN:
                        JSchConnectionManager.logger.warn(message);
                        break;
                }
            }
        });
    }

    @Override
    public JSchConnection makeConnection(HostSettings host) throws Exception {

        // Rejected before any network work begins.
        if ( null == host ) {
            throw new Exception("HostSettings can not be null");
        }

        LinkedList<HostSettings> hostChain = new LinkedList<>();
        HostSettings temp = host;
        // push adds to the front, so the list ends up outermost proxy first and target last. For
        // example, target T behind P1, which is behind P2, gives [P2, P1, T].
        do {
            hostChain.push(temp);
            temp = temp.getProxy();
        } while (temp != null);

        if (hostChain.size() > 1) {
            logger.debug("proxy machines count: {}", hostChain.size() - 1);
        } else {
            logger.debug("make connection without proxy");
        }

        List<Session> sessions = new ArrayList<>();

        // Stays 0 for the first host, which makes createConnectedSession connect to it directly.
        int forwardingPort = 0;

        for (HostSettings hostSettings : hostChain) {
            logger.debug("try to connect to machine: {}", hostSettings.getHost());

            try {
                if (!sessions.isEmpty()) {
                    // Port 0 asks the previous session to bind any free local port, and the
                    // returned number is that port. The next session connects through it to this
                    // host's real address and port.
                    forwardingPort = sessions.get(sessions.size() - 1).setPortForwardingL(0, hostSettings.getHost(), hostSettings.getPort());
                    logger.debug("set port forwarding: {}", forwardingPort);
                }
                Session session = createConnectedSession(hostSettings, forwardingPort);
                sessions.add(session);
            } catch (Exception e) {
                // Disconnects from the newest session back to the oldest, ignoring errors, so no
                // tunnel stays open. The original exception is then rethrown.
                for (int i = sessions.size() - 1; i >= 0; i--) {
                    try {
                        sessions.get(i).disconnect();
                    } catch (Exception e1) {
                        // close silently
                    }
                }
                throw e;
            }
            logger.debug("connect to {} success", hostSettings.getHost());
        }

        // Each pass of the loop above either adds exactly one session or throws, so the two counts
        // match here.
        if (sessions.size() != hostChain.size()) {
            logger.error("sessions size is {} and hostsettings size is {}", sessions.size(), hostChain.size());
            throw new RuntimeException("HostSettings count and sessions count don't match");
        }

        logger.debug("connect to target machine success");

        // The last session in the list becomes the connection's target.
        return new JSchConnection(sessions);
    }

    private Session createConnectedSession(HostSettings hostSettings, int forwardingPort) throws Exception {

        Session session;

        // Clears keys added for an earlier host so that they are not offered to this one.
        jSch.removeAllIdentity();

        int port;
        String host;

        // A positive forwarding port means a tunnelled hop, which is reached on the loopback
        // address. Otherwise the session goes to the configured host and port.
        if (forwardingPort > 0) {
            port = forwardingPort;
            host = "127.0.0.1";
        } else {
            port = hostSettings.getPort();
            host = hostSettings.getHost();
        }

        // A non-empty password takes precedence, and any private key is then ignored.
        if (hostSettings.getPassword() != null && !hostSettings.getPassword().isEmpty()) {
            // using password
            logger.debug("using password to connect {}", hostSettings.getHost());

            session = jSch.getSession(hostSettings.getUser(), host, port);
            session.setPassword(hostSettings.getPassword());

        } else if (hostSettings.getPrivateKey() != null && !hostSettings.getPrivateKey().isEmpty()) {

            // check private key file exists
            File privateKey = new File(hostSettings.getPrivateKey());
            // The key path must name an existing regular file, not a directory.
            if (!privateKey.exists() || !privateKey.isFile()) {
                logger.debug("private key not found in location: {}", hostSettings.getPrivateKey());
                throw new Exception("private key does not exist");
            }

            if (hostSettings.getKeyphrase() != null && !hostSettings.getKeyphrase().isEmpty()) {

                // with pri key and key phrase
                logger.debug("using key with passphrase to connect {}", hostSettings.getHost());

                // Loads the key file and decrypts it with the given passphrase.
                jSch.addIdentity(hostSettings.getPrivateKey(), hostSettings.getKeyphrase());

            } else {
                logger.debug("using key without passphrase to connect {}", hostSettings.getHost());

                // using pri key without key phrase
                jSch.addIdentity(hostSettings.getPrivateKey());
            }

            session = jSch.getSession(hostSettings.getUser(), host, port);

        } else {
            // With neither a password nor a key, this is logged as an error, but a session is
            // still created and connect is attempted.
            logger.error("host settings is wrong of {}", hostSettings.getHost());

            session = jSch.getSession(hostSettings.getUser(), host, port);
        }

        // The handler below declines every prompt, so no credentials are gathered interactively.
        session.setUserInfo(new MyUserInfo());
        session.setConfig("StrictHostKeyChecking", "no");

        // Tells JSch which authentication methods to try, and in what order, during connect.
        session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
        // set HostKeyRepositoryID
        session.setHostKeyAlias(hostSettings.getHost());

        // Blocks for up to 20000 ms while connecting and authenticating.
        session.connect(IConnection.DEFAULT_CONN_TIMEOUT);
        return session;
    }

    /**
     * Supplies null for both the passphrase and the password, and returns false from every prompt.
     * Authentication therefore relies only on the password set on the session and the identities
     * added above.
     */
    private static class MyUserInfo implements UserInfo {

        public String getPassphrase() {
            return null;
        }

        public String getPassword() {
            return null;
        }

        public boolean promptPassword(String message) {
            return false;
        }

        public boolean promptPassphrase(String message) {
            return false;
        }

        public boolean promptYesNo(String message) {
            return false;
        }

        public void showMessage(String message) {
        }
    }
}
