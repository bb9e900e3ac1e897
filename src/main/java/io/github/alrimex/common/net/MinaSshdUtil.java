/*
 * Wraps one Apache MINA SSHD client session to a single host and runs commands over it in two
 * ways. exec opens a fresh exec channel per command and collects its merged output once the
 * channel closes. shell lazily opens one long-lived pty shell channel, learns the prompt from its
 * first output, then writes each command into a pipe and polls the shared output buffer until it
 * ends with the prompt or a caller-given marker. close releases the shell channel, session, client
 * and executor, and is also used to clean up after a failed constructor.
 */
package io.github.alrimex.common.net;

import io.github.alrimex.common.exception.BaseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.time.Duration;
import java.util.EnumSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.session.SessionHeartbeatController;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinaSshdUtil {
    private static final Logger logger = LoggerFactory.getLogger(MinaSshdUtil.class);

    /**
     * Charset name copied into the code field, used to encode commands written to the shell and to
     * decode shell output.
     */
    private static final String CODE = "utf-8";

    private static final int DEFAULT_EXEC_CONNECT_TIMEOUT = 30 * 1000; // 默认连接超时,毫秒
    private static final int DEFAULT_SHELL_CONNECT_TIMEOUT = 2 * 60 * 1000; // 默认连接超时,毫秒
    private static final int DEFAULT_SHELL_READ_TIMEOUT = 30 * 1000; // 默认读取超时,毫秒

    /**
     * Kept only for log messages.
     */
    private String ip;
    private String user;
    private String code;

    /**
     * Client, session, shell channel, buffers and executor are all owned by this instance and
     * released only by close().
     */
    private SshClient sshClient;
    private ClientSession clientSession;

    private ChannelShell channelShell;
    /**
     * Last line of the shell's first output, detected once in initShellChannel; shell() treats
     * output ending with this text as command completion.
     */
    private String prompt;
    /**
     * Receives both stdout and stderr of the shell channel; shell() reads it and resets it after
     * each command, so each result holds only that command's output.
     */
    private ByteArrayOutputStream channelShellOut;
    private PipedInputStream channelShellIn;
    /**
     * Commands written here reach the shell through channelShellIn, which is the channel's stdin.
     */
    private PipedOutputStream pipedOutputStream;
    private ExecutorService executorService;

    public MinaSshdUtil(String ip, int port, String user, String password) {
        this.ip = ip;
        this.user = user;
        this.code = CODE;
        boolean hasException = false;
        try {
            sshClient = SshClient.setUpDefaultClient();
            sshClient.start();

            // The connect wait is 30000 * 5 / 6 = 25000 ms, leaving the full 30000 ms for
            // authentication below.
            clientSession = sshClient.connect(user, ip, port).verify(DEFAULT_EXEC_CONNECT_TIMEOUT * 5 / 6).getSession();
            // Sends an ignore message every five minutes so an idle session is kept active between
            // commands.
            clientSession.setSessionHeartbeat(SessionHeartbeatController.HeartbeatType.IGNORE, Duration.ofMinutes(5));
            clientSession.addPasswordIdentity(password);
            clientSession.auth().verify(DEFAULT_EXEC_CONNECT_TIMEOUT);
        } catch (Exception e) {
            // The flag lets finally release the client only on failure; on success the client and
            // session must stay open for later exec and shell calls.
            hasException = true;
            logger.error("连接主机失败,ip=" + ip + ",port=" + port + ",user=" + user);
            e.printStackTrace();
            throw new BaseException("连接主机失败：" + e.getMessage());
        } finally {
            if (hasException) {
                // Runs before the exception leaves the constructor; close() tolerates the null
                // fields left by a failure partway through setup.
                close();
            }
        }
    }

    /**
     * Callers sharing this session should note that close() closes it for them as well.
     */
    public ClientSession getClientSession() {
        return this.clientSession;
    }

    public String exec(String cmd) {
        String result = "";
        ChannelExec channelExec = null;
        try {
            logger.info("clientSession.isClosed()={}", clientSession.isClosed());
            logger.info("sshClient.isClosed()={}", sshClient.isClosed());

            channelExec = clientSession.createExecChannel(cmd);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            channelExec.setOut(out);
            // stderr is merged into out, so the returned text mixes both streams in arrival order.
            channelExec.setRedirectErrorStream(true);
            channelExec.open().verify(DEFAULT_EXEC_CONNECT_TIMEOUT);
            // A timeout of 0 makes waitFor block until the remote command ends and the channel
            // closes, with no time limit.
            channelExec.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 0);

            // Decoded with the platform default charset, not the code field used by shell().
            result = out.toString();
            logger.debug("ip={},user={},cmd={},result={}", ip, user, cmd, result);
        } catch (IOException e) {
            e.printStackTrace();
            throw new BaseException("执行命令失败：" + e.getMessage());
        } finally {
            close(channelExec);
        }
        return result;
    }

    /**
     * Synchronized with the null check so two callers racing through shell() open only one
     * channel; on any failure the channel is closed and reset to null so the next shell() call
     * tries again.
     */
    private synchronized void initShellChannel() {
        if (channelShell != null) {
            return;
        }
        try {
            channelShell = clientSession.createShellChannel();
            channelShell.setUsePty(true);

            channelShellOut = new ByteArrayOutputStream();
            channelShellIn = new PipedInputStream();
            pipedOutputStream = new PipedOutputStream(channelShellIn);

            channelShell.setOut(channelShellOut);
            channelShell.setErr(channelShellOut);
            channelShell.setIn(channelShellIn);

            channelShell.open().verify(DEFAULT_SHELL_CONNECT_TIMEOUT);

            // Two threads with a one-slot queue: one thread is held for the channel's lifetime by
            // the close-watcher below, leaving one for waitShellResult pollers; a submit while
            // both threads are busy and the slot is full is rejected with
            // RejectedExecutionException.
            executorService = new ThreadPoolExecutor(2, 2,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(1),
                    Executors.defaultThreadFactory(),
                    new ThreadPoolExecutor.AbortPolicy());

            executorService.submit(() -> {
                channelShell.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 0);
                logger.info("channelShell closed");
            });


            // Gives the shell three seconds to print its banner and prompt before the first
            // attempt at reading them.
            Thread.sleep(3000L);
            if (StringUtils.isBlank(prompt) && StringUtils.isNotBlank(channelShellOut.toString())) {
                // split drops trailing empty strings, so the last element is the last non-empty
                // line; e.g. "Welcome\r\nuser@host:~$ " gives the prompt "user@host:~$ ".
                String[] arr = channelShellOut.toString().split("\\r?\\n");
                this.prompt = arr[arr.length - 1];
                logger.info("ip={},user={},prompt={}", ip, user, prompt);
            }

            // Two further attempts, three seconds apart, so prompt detection gives up after about
            // nine seconds in total.
            final int retryTimes = 2; // 重试次数
            for (int i = 0; i < retryTimes && StringUtils.isBlank(prompt); i++) {
                Thread.sleep(3000L);
                if (StringUtils.isNotBlank(channelShellOut.toString())) {
                    String[] arr = channelShellOut.toString().split("\\r?\\n");
                    this.prompt = arr[arr.length - 1];
                    logger.info("ip={},user={},prompt={}", ip, user, prompt);
                }
            }
            if (StringUtils.isBlank(prompt)) {
                throw new BaseException("初始化shell失败");
            }

            // Clears the banner so the first shell() result starts with that command's own output.
            channelShellOut.reset();
        } catch (Exception e) {
            e.printStackTrace();
            close(channelShell);
            channelShell = null;
            throw new BaseException("初始化shell失败：" + e.getMessage());
        }
    }

    /**
     * Each of ends is an extra completion marker checked alongside the prompt; for example ends
     * {"Password:"} becomes {"Password:", prompt}, so a command that stops at an interactive
     * question still returns.
     */
    public String shell(String cmd, long timeout, String... ends) {
        if (channelShell == null) {
            initShellChannel();
        }
        if (StringUtils.isBlank(prompt)) {
            throw new BaseException("prompt不能为空");
        }

        String result = "";
        try {
            write(pipedOutputStream, cmd + "\n");

            String[] e = new String[ends.length + 1];
            System.arraycopy(ends, 0, e, 0, ends.length);
            e[e.length - 1] = prompt;
            waitShellResult(timeout, e);

            // The result is everything buffered since the last reset, including the marker or
            // prompt that ended the wait.
            result = channelShellOut.toString(code);
            channelShellOut.reset();
            logger.debug("ip={},cmd={},result={}", ip, cmd, result);
        } catch (IOException e) {
            e.printStackTrace();
            throw new BaseException("执行命令失败：" + e.getMessage());
        }
        return result;
    }

    public String shell(String cmd, String... ends) {
        return shell(cmd, DEFAULT_SHELL_READ_TIMEOUT, ends);
    }

    /**
     * Polls the shared buffer once a second on the executor, so completion is noticed up to about
     * one second late; the caller blocks on the Future for at most timeout ms.
     */
    private void waitShellResult(long timeout, String... ends) {
        Runnable runnable = () -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    boolean end = false;
                    for (String s : ends) {
                        if (channelShellOut.toString(code).endsWith(s)) {
                            end = true;
                            break;
                        }
                    }
                    if (end) {
                        return;
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        // Restoring the flag ends the while loop, which is how future.cancel(true)
                        // stops this poller.
                        Thread.currentThread().interrupt();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        Future<?> future = executorService.submit(runnable);
        try {
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Interrupts the poller so it does not keep a thread after the wait has been
            // abandoned; the partial output is logged before failing.
            future.cancel(true);
            try {
                logger.warn(channelShellOut.toString(code));
            } catch (UnsupportedEncodingException e2) {
                logger.error("UnsupportedEncodingException:{}", e2.getMessage());
            }
            throw new BaseException("读取数据超时");
        } catch (InterruptedException e) {
            e.printStackTrace();
            future.cancel(true);
            // Restores the caller's interrupt status before converting the interruption into a
            // BaseException.
            Thread.currentThread().interrupt();
            throw new BaseException("线程中断");
        } catch (ExecutionException e) {
            // An error inside the poller is only logged here; the method then returns and shell()
            // reads whatever the buffer holds.
            e.printStackTrace();
        }
    }

    private void write(OutputStream out, String value) throws IOException {
        out.write(value.getBytes(code));
        out.flush();
    }

    private void close(ChannelExec channelExec) {
        if (channelExec != null) {
            try {
                channelExec.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void close(ChannelShell channelShell) {
        if (channelShell != null) {
            try {
                channelShell.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    private void close(SshClient sshClient) {
        if (sshClient != null) {
            try {
                sshClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void close(ClientSession clientSession) {
        if (clientSession != null) {
            try {
                clientSession.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes inner resources before outer ones: shell channel, then session, then the stopped
     * client. shutdownNow then interrupts the close-watcher and any running poller. Each step
     * skips null fields, so it is usable after a partial constructor failure.
     */
    public void close() {
        close(channelShell);
        close(clientSession);
        if (sshClient != null) {
            sshClient.stop();
            close(sshClient);
        }
        if (executorService != null) {
            executorService.shutdownNow();
        }
    }

}
