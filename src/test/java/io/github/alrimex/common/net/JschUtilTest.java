/*
 * Runs JschUtil against the SSH test host. One session serves command execution, an interactive
 * shell whose state carries across calls, SFTP listing and existence checks, and a file's change
 * time; disconnect in the finally block always closes it. A second test shows that the constructor
 * connects at once and throws on a bad password.
 */
package io.github.alrimex.common.net;

import static io.github.alrimex.common.net.Hosts.HOST;
import static io.github.alrimex.common.net.Hosts.PASSWORD;
import static io.github.alrimex.common.net.Hosts.SSH_PORT;
import static io.github.alrimex.common.net.Hosts.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.alrimex.common.exception.BaseException;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.stream.Collectors;

import com.jcraft.jsch.ChannelSftp;

import org.junit.jupiter.api.Test;

class JschUtilTest {

    @Test
    void execShellSftpAndChangeTime() throws InterruptedException {
        JschUtil jsch = new JschUtil(HOST, SSH_PORT, USER, PASSWORD);
        try {
            assertTrue(jsch.canSsh());
            assertEquals("hello", jsch.exec("echo hello").trim());

            assertFalse(jsch.needChangePassword());
            // The login banner read when the shell opens ends at the "$ " prompt; this confirms
            // the shell is waiting for input before any command is sent.
            assertTrue(jsch.getShellLoginInfo().endsWith("$ "), jsch.getShellLoginInfo());
            String result = jsch.shell("echo shell-$((40+2))");
            assertTrue(result.contains("shell-42"), result);
            assertTrue(result.endsWith("$ "), result);
            // Sixteen rounds check that repeated prompt and answer exchanges keep the shell
            // channel in step. A drift of one read would make a later round see the previous
            // round's output.
            for (int i = 0; i < 16; i++) {
                assertTrue(jsch.shell("echo round-" + i).contains("\nround-" + i), "round " + i);
                // The second argument is the text to stop reading at, so the call returns as soon
                // as read prints "name?" instead of waiting for "$ ".
                assertTrue(jsch.shell("printf 'name?'; read n", "name?").endsWith("name?"), "prompt " + i);
                // Sends v0, v1 and so on as the answer to the pending read, then reads on to the
                // next prompt.
                assertTrue(jsch.shell("v" + i, new ByteArrayOutputStream()).endsWith("$ "), "answer " + i);
                // Prints the variable set by read, which proves every call runs in the same shell
                // process.
                result = jsch.shell("echo $n");
                assertTrue(result.contains("\nv" + i), result);
            }

            jsch.exec("mkdir -p sftp-dir && touch sftp-dir/a.txt");
            // Drops "." and ".." and any other hidden names, so only a.txt remains.
            assertEquals("[a.txt]", jsch.sftpLs("sftp-dir").stream().map(ChannelSftp.LsEntry::getFilename)
                                            .filter(name -> !name.startsWith(".")).collect(Collectors.toList()).toString());
            assertTrue(jsch.sftpExists("sftp-dir/a.txt"));
            assertFalse(jsch.sftpExists("sftp-dir/none.txt"));

            LocalDateTime changed = jsch.getChangeTime("sftp-dir/a.txt");
            assertNotNull(changed);
            // abs() allows the server clock to be ahead of or behind the local one, by up to 120
            // seconds.
            assertTrue(Duration.between(changed, LocalDateTime.now()).abs().getSeconds() < 120, changed.toString());
            jsch.exec("rm -rf sftp-dir");
        } finally {
            jsch.disconnect();
        }
        assertFalse(jsch.getSession().isConnected());
    }

    @Test
    void wrongPasswordIsRefused() {
        assertThrows(BaseException.class, () -> new JschUtil(HOST, SSH_PORT, USER, "wrong-password"));
    }
}
