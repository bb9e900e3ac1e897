/*
 * Runs MinaSshdUtil against the SSH test host. One client session handles a single exec, an
 * interactive shell command, repeated shell calls that time out, and close. After close, the
 * session reports closed and further shell calls throw. A bad password makes the constructor
 * throw.
 */
package io.github.alrimex.common.net;

import static io.github.alrimex.common.net.Hosts.HOST;
import static io.github.alrimex.common.net.Hosts.PASSWORD;
import static io.github.alrimex.common.net.Hosts.SSH_PORT;
import static io.github.alrimex.common.net.Hosts.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.alrimex.common.exception.BaseException;

import org.junit.jupiter.api.Test;

class MinaSshdUtilTest {

    @Test
    void execShellAndClose() {
        MinaSshdUtil ssh = new MinaSshdUtil(HOST, SSH_PORT, USER, PASSWORD);
        try {
            assertEquals(USER, ssh.exec("whoami").trim());
            String result = ssh.shell("echo mina-$((40+2))");
            assertTrue(result.contains("mina-42"), result);
            assertTrue(result.endsWith("$ "), result);
            // each timed-out read frees its pool thread, so the third call times out too instead of being rejected
            for (int i = 0; i < 3; i++) {
                // The 1000 ms limit is shorter than the 4 second sleep, so every call must end
                // with a BaseException.
                assertThrows(BaseException.class, () -> ssh.shell("sleep 4", 1000));
            }
        } finally {
            ssh.close();
        }
        assertTrue(ssh.getClientSession().isClosed());
        // A shell call on a closed session fails with BaseException instead of hanging.
        assertThrows(BaseException.class, () -> ssh.shell("echo closed"));
    }

    @Test
    void wrongPasswordIsRefused() {
        assertThrows(BaseException.class, () -> new MinaSshdUtil(HOST, SSH_PORT, USER, "wrong-password"));
    }
}
