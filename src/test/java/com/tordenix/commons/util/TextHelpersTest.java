package com.tordenix.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordenix.commons.host.model.Host;
import com.tordenix.commons.log.ILogLevelEnum;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TextHelpersTest {

    @Test
    void formatsUtcTimesInMinuteOrSecondPrecision() {
        // The expected text uses the JVM's default zone; "+8:00" is a quoted literal, not a zone
        // conversion.
        SimpleDateFormat cn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+8:00'");
        assertEquals(cn.format(new Date(1682936400000L)), CalendarUtil.formatDateStr("2023-05-01T10:20Z"));
        // Second precision: this instant is 30,000 ms after the one above, matching ":30".
        assertEquals(cn.format(new Date(1682936430000L)), CalendarUtil.formatDateStr("2023-05-01T10:20:30Z"));
        // Empty input gives null.
        assertNull(CalendarUtil.formatDateStr(""));
        // an unknown format gives the current time
        String now = CalendarUtil.formatDateStr("yesterday");
        // Only the date part, the first 10 characters, is compared, so the clock time is not
        // checked.
        assertTrue(now.startsWith(cn.format(new Date()).substring(0, 10)), now);
    }

    @Test
    void convertsShellErrorsToPlainWords() {
        String output = "bash: /opt/a: Permission denied\nE: Unable to correct problems\nbash: /opt/b: No such file or directory\n";
        // Permission-denied lines collapse into one sentence naming each path in ${...} in input
        // order; other lines are dropped.
        assertEquals("Permission denied, check the access rights of ${/opt/a} ${/opt/b}",
                ErrorInfoConvertUtils.convertErrorInfo(output, null));
        // Text with no known error comes back unchanged.
        assertEquals("E: Unable to correct problems", ErrorInfoConvertUtils.convertErrorInfo("E: Unable to correct problems", null));

        // A "command not found" line replaces the whole output with the hint; other text is
        // returned as is.
        assertEquals("Command not found, install it on the host first:",
                ErrorInfoConvertUtils.commandNotFound("total 0\nbash: mvn: command not found\n"));
        assertEquals("all fine", ErrorInfoConvertUtils.commandNotFound("all fine"));
    }

    @Test
    void formatsCommandLogsWithTheLevelIndent() {
        LogUtils logUtils = LogUtils.getInstance();
        String align = ILogLevelEnum.INFO.getAlign();
        // Each result line is indented by the level's align text; the finish time follows a blank
        // line and the level's show prefix.
        assertEquals("Result: \n\n" + align + "a\n" + align + "b\n\n" + ILogLevelEnum.INFO.getShow() + "Finished at: 10:00",
                logUtils.formatResultLog(ILogLevelEnum.INFO, "a\nb", "10:00"));
        // A null command throws rather than being logged.
        assertThrows(IllegalArgumentException.class, () -> logUtils.formatCommandLog(ILogLevelEnum.ERROR, "Command: ", null));
    }

    @Test
    void namesHostsAndFiles() {
        // One past the highest number after the prefix: "Host2" gives "Host3"; "Hostx" is ignored.
        assertEquals("Host3", CommonUtils.getNextDefaultName("Host", List.of("Host", "Host2", "Hostx")));
        // The bare name counts as taken, so the numbering starts at 1.
        assertEquals("Host1", CommonUtils.getNextDefaultName("Host", List.of("Host")));
        // An unused name is returned as is.
        assertEquals("Host", CommonUtils.getNextDefaultName("Host", List.of("Web")));

        // Lines are trimmed, blank lines skipped, and every host gets the port given.
        List<Host> hosts = CommonUtils.generateHostsFromTextArea(" 10.0.0.1\r\n\n10.0.0.2 \r", 2222);
        assertEquals(List.of("10.0.0.1:2222", "10.0.0.2:2222"),
                hosts.stream().map(h -> h.getAddress() + ":" + h.getPort()).collect(Collectors.toList()));

        // Uppercase hex of the MD5 digest.
        assertEquals("5D41402ABC4B2A76B9719D911017C592", CommonUtils.hashWithMd5("hello"));
        // The last path segment, percent-decoded.
        assertEquals("my file.zip", CommonUtils.cutoutFilenameFromUrl("https://example.com/a/my%20file.zip"));
    }
}
