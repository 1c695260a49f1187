/*
 * Helpers shared by the toolkit: copying text to the system clipboard, finding the machine's
 * public IP by racing three HTTP echo services, test-connecting over SSH, and building
 * HostSettings chains by following proxy ids through HostService. It also generates default names,
 * turns pasted address lists into Host objects, makes MD5 hex digests and takes a filename out of
 * a URL. Every method is static and independent; the only shared state is the static logger and
 * the Gson instance, which the JSON-reading IP fetcher uses.
 */
package com.tordenix.commons.util;

import com.tordenix.commons.host.model.Host;
import com.tordenix.commons.host.model.Profile;
import com.tordenix.commons.host.service.HostService;
import com.tordenix.commons.ssh.HostSettings;
import com.tordenix.commons.ssh.IConnection;
import com.tordenix.commons.ssh.IConnectionManager;
import com.tordenix.commons.ssh.jsch.JSchConnectionManager;
import com.tordenix.commons.ssh.sshj.SshjConnectionManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommonUtils {

    private static Logger logger = LogManager.getLogger(CommonUtils.class);

    /**
     * The first endpoint answers with JSON carrying the address under data.ip; the other two
     * answer with the bare address as text.
     */
    private static final String ALI = "http://ip.taobao.com/service/getIpInfo2.php?ip=myip";
    private static final Gson GSON = new Gson();
    private static final String AMAZON = "http://checkip.amazonaws.com";
    private static final String I_CAN = "http://icanhazip.com/";

    /**
     * Prints the raced external IP lookup, for manual checking.
     */
    public static void main(String[] args) {
        System.out.println(getExternalIpMulti());
    }

    public static void copyStringToClipboard(String text) {
        // Text that StringUtils.isEmpty rejects leaves the clipboard untouched.
        if (StringUtils.isEmpty(text)) {
            return;
        }
        StringSelection selection = new StringSelection(text);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The selection object serves as both contents and ownership callback.
        clipboard.setContents(selection, selection);
    }

    /**
     * Single-source lookup: any failure, including a rejected address, collapses to an empty
     * string.
     */
    @Deprecated
    public static String getExternalIp() {
        try {
            return getIpFromAmazon();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * invokeAny returns the first fetcher result that completes without throwing and cancels the
     * rest, so one slow or failing service does not block the answer. The pool has one thread per
     * fetcher, so all three run at once. If every fetcher throws or none finishes within 6
     * seconds, the result is an empty string.
     */
    public static String getExternalIpMulti() {
        List<Callable<String>> callables = Arrays.asList(CommonUtils::getIpFromAmazon, CommonUtils::getIpFromIcan, CommonUtils::getIpFromTaobao);
        ExecutorService pool = Executors.newFixedThreadPool(3);
        try {
            return pool.invokeAny(callables, 6, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.debug("failed to get external ip", e);
            return "";
        } finally {
            // Shutdown in finally lets the pool threads end whether a result arrived, all failed
            // or the wait timed out.
            pool.shutdown();
        }
    }

    /**
     * Connect timeout is 6000 ms; a non-200 status throws. Body lines are joined with no separator
     * before JSON parsing. A non-null result from RdsUtils.validateIp counts as rejection and
     * throws, so invokeAny falls through to the other fetchers.
     */
    private static String getIpFromTaobao() throws Exception {
        URL obj = new URL(ALI);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setConnectTimeout(6000);
        con.setRequestMethod("GET");
        int responseCode = con.getResponseCode();
        if (responseCode != 200) {
            throw new RuntimeException("response code not 200");
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuilder response = new StringBuilder();
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        JsonObject jsonObject = GSON.fromJson(response.toString(), JsonObject.class);
        String ip = jsonObject.get("data").getAsJsonObject().get("ip").getAsString();
        if (RdsUtils.validateIp(ip) != null) {
            logger.debug("invalid ip from taobao api {}", ip);
            throw new RuntimeException("invalid ip");
        }
        logger.debug("successfully get ip from taobao");
        return ip;
    }

    /**
     * The whole body, with line breaks removed by the joining loop, is taken as the address; so a
     * reply ending in a newline still validates. A non-200 status or a non-null validateIp result
     * throws.
     */
    private static String getIpFromAmazon() throws Exception {
        URL obj = new URL(AMAZON);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setConnectTimeout(6000);
        con.setRequestMethod("GET");
        int responseCode = con.getResponseCode();
        if (responseCode != 200) {
            throw new RuntimeException("response code not 200");
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuilder response = new StringBuilder();
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        String ip = response.toString();
        if (RdsUtils.validateIp(ip) != null) {
            logger.debug("invalid ip from amazon api {}", ip);
            throw new RuntimeException("invalid ip");
        }
        logger.debug("successfully get ip from amazon");
        return ip;
    }

    /**
     * Same flow as the plain-text fetcher above: 6000 ms connect timeout, non-200 throws, joined
     * body validated with RdsUtils.validateIp, where a non-null result throws.
     */
    private static String getIpFromIcan() throws Exception {
        URL obj = new URL(I_CAN);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setConnectTimeout(6000);
        con.setRequestMethod("GET");
        int responseCode = con.getResponseCode();
        if (responseCode != 200) {
            throw new RuntimeException("response code not 200");
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuilder response = new StringBuilder();
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        String ip = response.toString();
        if (RdsUtils.validateIp(ip) != null) {
            logger.debug("invalid ip from i can api {}", ip);
            throw new RuntimeException("invalid ip");
        }
        logger.debug("successfully get ip from i can api");
        return ip;
    }

    /**
     * 执行测试连接
     *
     * @param hostSettings 主机配置
     * @return 返回测试结果
     */
    public static String testConnection(HostSettings hostSettings) {
        // Returns null when the default manager connects and runs "ls" without error; otherwise
        // returns the exception message. The connection is closed in finally and errors while
        // closing are ignored, so a close failure never replaces the test result.
        String result = null;
        IConnection connection = null;
        try {
            connection = IConnectionManager.defaultManager().makeConnection(hostSettings);
            connection.connect();
            connection.execute("ls");
        } catch (Exception e1) {
            logger.error("test error using " + IConnectionManager.defaultManager().getClass().getName(), e1);
            result = e1.getMessage();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ignored) {
                }
            }
        }

        // In debug mode the same test is repeated with the other SSH implementation (JSch when the
        // default is sshj, sshj otherwise), and its error message is appended after five line
        // breaks, so both outcomes can be compared.
        if (DebugUtils.isDebug()) {
            IConnectionManager theOtherManager = IConnectionManager.defaultManager() instanceof SshjConnectionManager ?
                    JSchConnectionManager.INSTANCE : SshjConnectionManager.INSTANCE;
            try {
                connection = theOtherManager.makeConnection(hostSettings);
                connection.connect();
                connection.execute("ls");
            } catch (Exception e1) {
                logger.error("test error using " + theOtherManager.getClass().getName(), e1);
                result += "\n\n\n\n\n" + e1.getMessage();
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * 根据Profile和Host信息创建HostSettings.
     *
     * @param profile 认证信息
     * @param host    主机信息
     * @return 创建好的HostSettings
     */
    @Deprecated
    public static HostSettings createHostSettingsFromProfileAndHost(final Profile profile, final Host host) {
        // Credentials and key come from the profile; address and port come from the host.
        return new HostSettings(profile.getUser(), profile.getPassword(), host.getAddress(), host.getPort(),
                profile.getPrivateKey(), profile.getKeyphrase());
    }

    /**
     * @Title: createHostSettingsFromProfileAndHostProxy
     * @Description: 递归穿透代理生成主机配置信息
     * @Param: [hostService, host]
     * @Return: com.tordenix.commons.ssh.HostSettings
     */
    public static HostSettings createHostSettingsFromProfileAndHostProxy(final HostService hostService,
                                                                         final Host host) throws Exception {
        // The host is reloaded by id to get its profile and proxy id, yet address and port are
        // taken from the passed host. With no profile the error is only logged and null is
        // returned; proxy lookup failures, by contrast, throw.
        HostSettings hostSettings = null;

        Host target = hostService.queryHostById(host.getId());
        Profile profile = target.getProfile();
        if (profile != null) {
            hostSettings = new HostSettings(profile.getUser(), profile.getPassword(), host.getAddress(),
                    host.getPort(), profile.getPrivateKey(), profile.getKeyphrase());
            // A proxy id of 0 means the host is reached directly.
            if (target.getProxyId() != 0) {
                //有代理，穿透代理
                createHostSettingProxy(hostSettings, hostService, target.getProxyId());
            }
        } else {
            String msg = String.format("host:{%s} not config profile", target.getAddress());
            logger.error(msg);
        }
        return hostSettings;
    }

    /**
     * @Title: createHostSettingProxy
     * @Description: 递归穿透代理
     * @Param: [hostSettings, hostService, proxyId]
     */
    private static void createHostSettingProxy(HostSettings hostSettings, HostService hostService, int proxyId)
            throws Exception {
        // Each call builds settings for one proxy, attaches them to the settings of the host
        // behind it with setProxy, and recurses while the proxy has its own non-zero proxy id. The
        // result is a chain: target, then its proxy, then that proxy's proxy. A missing proxy host
        // or one without a profile throws.
        Host proxyHost = hostService.queryHostById(proxyId);
        if (proxyHost == null) {
            String msg = String.format("data error, current proxyId :{%s} not exists", proxyId);
            logger.error(msg);
            throw new Exception(msg);
        }
        Profile proxyProfile = proxyHost.getProfile();
        if (proxyProfile != null) {
            HostSettings proxySettings = new HostSettings(proxyProfile.getUser(), proxyProfile.getPassword(),
                    proxyHost.getAddress(), proxyHost.getPort(), proxyProfile.getPrivateKey(),
                    proxyProfile.getKeyphrase());
            hostSettings.setProxy(proxySettings);
            if (proxyHost.getProxyId() != 0) {
                //有代理，穿透代理
                createHostSettingProxy(proxySettings, hostService, proxyHost.getProxyId());
            }
        } else {
            String msg = String.format("host:{%s} not config profile", proxyHost.getAddress());
            logger.error(msg);
            throw new Exception(msg);
        }
    }

    public static String getNextDefaultName(String defualt, List<String> oldNames) {
        // Lines starting with the default name are reduced to their suffix: an empty suffix counts
        // as 0, a number as itself, anything else as -1. The highest value is incremented. Example
        // with "Host" and ["Host", "Host2", "Hostx", "Other"]: suffixes "", "2", "x" map to 0, 2,
        // -1, the max is 2, and the result is "Host3". With no match the max is -1, giving 0 and
        // the bare "Host"; with only "Host" present the result is "Host1".
        int count = oldNames.stream()
                .filter(r -> r.startsWith(defualt))
                .map(r -> r.substring(defualt.length()))
                .map(s -> {
                    if ("".equals(s)) {
                        return 0;
                    }
                    try {
                        return Integer.valueOf(s);
                    } catch (NumberFormatException e) {
                        return -1;
                    }
                })
                .mapToInt(i -> i)
                .max()
                .orElse(-1);
        // Pre-increment: a count of 0 maps to no suffix, so the first name carries no number.
        String countStr = ++count == 0 ? "" : String.valueOf(count);
        return defualt + countStr;
    }

    /**
     * Splits on \r\n, \n or \r, drops lines that StringUtils.isBlank accepts, trims the rest and
     * makes one Host per line with the given port. Null or empty input gives an empty immutable
     * list.
     */
    public static List<Host> generateHostsFromTextArea(String ipTextArea, int port) {
        if (ipTextArea == null || ipTextArea.isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.stream(ipTextArea.split("\\r?\\n|\\r"))
                .filter(s -> !StringUtils.isBlank(s))
                .map(String::trim)
                .map(s -> {
                    Host host = new Host();
                    host.setPort(port);
                    host.setAddress(s);
                    return host;
                })
                .collect(Collectors.toList());
    }

    /**
     * printHexBinary yields uppercase hex, 32 characters for MD5's 16 bytes. getBytes uses the
     * platform default charset, so non-ASCII input can hash differently across machines.
     */
    public static String hashWithMd5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digestBytes = md.digest();
            return DatatypeConverter.printHexBinary(digestBytes);
        } catch (NoSuchAlgorithmException ignored) {
            return "";
        }

    }

    /**
     * Percent-decodes with the default charset and returns the text after the last slash, e.g.
     * "files/my%20app.jar" gives "my app.jar". String.split drops trailing empty pieces, so "a/b/"
     * gives "b".
     */
    public static String cutoutFilenameFromUrl(String url) {
        String decoded;
        try {
            decoded = URLDecoder.decode(url, Charset.defaultCharset().name());
        } catch (UnsupportedEncodingException e) {
            return "";
        }
        final String[] arr = decoded.split("/");
        return arr[arr.length - 1];
    }

}
