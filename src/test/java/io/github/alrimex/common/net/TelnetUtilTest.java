/*
 * Drives TelnetUtil against the telnet test host, where reads stop at a given marker, by default
 * the "$ " prompt. One test logs in through the full constructor and runs commands in several
 * reading modes, including a read that times out. Another connects without logging in and answers
 * the login and password prompts by hand. A third shows that a bad password makes the constructor
 * throw.
 */
package io.github.alrimex.common.net;

import static io.github.alrimex.common.net.Hosts.HOST;
import static io.github.alrimex.common.net.Hosts.PASSWORD;
import static io.github.alrimex.common.net.Hosts.TELNET_PORT;
import static io.github.alrimex.common.net.Hosts.USER;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.alrimex.common.exception.BaseException;

import org.junit.jupiter.api.Test;

class TelnetUtilTest {

    @Test
    void loginAndRunCommands() {
        // Reads stop at the "$ " prompt, and text is decoded as UTF-8; this constructor also logs
        // in.
        TelnetUtil telnet = new TelnetUtil(HOST, TELNET_PORT, USER, PASSWORD, "$ ", "utf-8");
        try {
            assertTrue(telnet.isConnected());
            String result = telnet.exeCmd("echo telnet-$((40+2))");
            assertTrue(result.contains("telnet-42"), result);
            assertTrue(result.endsWith("$ "), result);
            // The command is typed without Enter, so reading stops at its echoed text "no-enter".
            assertTrue(telnet.exeCmdNoEnter("echo no-enter", "no-enter").endsWith("no-enter"));
            // The empty command supplies the Enter, so the pending line runs and reading returns
            // at the prompt.
            assertTrue(telnet.exeCmd("").endsWith("$ "));
            // Reading stops at the first newline, which leaves the command's output and the prompt
            // unread for read("$ ").
            telnet.exeCmd("echo read-$((1+1))", "\n");
            assertTrue(telnet.read("$ ").contains("read-2"));
            // a timed-out read stops reading, so the next command gets all of its output
            assertThrows(BaseException.class, () -> telnet.exeCmd("echo lost", "never-printed"));
            assertTrue(telnet.exeCmd("echo after-$((1+1))").contains("after-2"));
        } finally {
            telnet.close();
        }
        assertFalse(telnet.isConnected());
    }

    @Test
    void connectWithoutLoginThenReadThePrompt() {
        // This constructor only connects, so the test answers the login and password prompts
        // itself.
        TelnetUtil telnet = new TelnetUtil(HOST, TELNET_PORT, "$ ", "utf-8");
        try {
            assertTrue(telnet.read("login: ").endsWith("login: "));
            telnet.exeCmd(USER, "Password: ");
            assertTrue(telnet.exeCmd(PASSWORD).endsWith("$ "));
        } finally {
            telnet.close();
        }
    }

    @Test
    void wrongPasswordIsRefused() {
        assertThrows(BaseException.class, () -> new TelnetUtil(HOST, TELNET_PORT, USER, "wrong-password", "$ ", "utf-8"));
    }
}
