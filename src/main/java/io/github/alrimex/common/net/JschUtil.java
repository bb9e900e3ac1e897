/*
 * Wraps a single JSch SSH session to one host and offers three ways to use it: an SFTP channel, an
 * interactive shell channel, and one-off exec channels. The constructor connects the session at
 * once. The SFTP and shell channels open lazily on first use and are then reused, while each exec
 * call opens and closes its own channel. Shell reads poll the channel from a short-lived worker
 * thread until the output ends with the learned prompt or a caller-given marker, bounded by a
 * timeout. Probe results are cached in Boolean fields where null means "not checked yet", and
 * disconnect closes channels and session.
 */
package io.github.alrimex.common.net;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import io.github.alrimex.common.exception.BaseException;
import io.github.alrimex.common.util.DateUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jsch工具类
 * 支持sftp、shell交互和远程命令执行
 */
public class JschUtil {
    private static final Logger logger = LoggerFactory.getLogger(JschUtil.class);
    /**
     * Charset used by the four-argument constructor.
     */
    private static final String CODE = "utf-8";

    /**
     * Login output ending in either text means the server is forcing a password change; both serve
     * as early end markers while reading the login banner and decide needChangePassword.
     */
    private static final String NEED_CHANGE_PASSWORD_TEXT = "(current) UNIX password: ";
    private static final String NEED_CHANGE_PASSWORD_TEXT_CN = "（当前）UNIX 密码：";

    /**
     * shell登录超时时间
     */
    private static final int SHELL_CONNECT_TIMEOUT = 120 * 1000;
    /**
     * shell读数据超时时间
     */
    private static final int SHELL_READ_TIMEOUT = 30 * 1000;
    /**
     * sftp登录超时时间
     */
    private static final int SFTP_CONNECT_TIMEOUT = 60 * 1000;
    /**
     * 远程shell命令执行登录超时时间
     */
    private static final int EXEC_CONNECT_TIMEOUT = 30 * 1000;

    /**
     * Matches the full-date form of stat's Change line up to the seconds, so any fractional
     * seconds or zone that follow are not captured.
     */
    private static final Pattern changeTimePattern = Pattern.compile("Change: \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");

    /**
     * Connected once in the constructor; every SFTP, shell and exec channel is opened from it.
     */
    private Session session;

    private ChannelShell channelShell;

    /**
     * shell登录时的输出内容
     */
    private String shellLoginInfo;

    private ChannelSftp channelSftp;

    private final String ip;

    private final int port;

    private final String user;

    private final String password;

    /**
     * Charset used both to encode written commands and to decode shell and exec output.
     */
    private final String code;

    /**
     * Null means whoami has not been run yet; after the first canSsh call the answer is cached.
     */
    private Boolean canSsh;

    /**
     * Null means the SFTP channel has not been tried; false after a failed open, and it is not
     * retried.
     */
    private Boolean canSftp;

    private Boolean needChangePassword;

    /**
     * Learned once from the last line of the shell login output; shell() refuses to run while it
     * is blank.
     */
    private String prompt;

    /**
     * @param ip
     * @param port
     * @param user
     * @param password
     * @param code     字符编码
     */
    public JschUtil(String ip, int port, String user, String password, String code) throws BaseException {
        this.ip = ip;
        this.port = port;
        this.user = user;
        this.password = password;
        this.code = code;

        // Host keys are not checked against known hosts, authentication tries a public key before
        // the password, and connecting waits at most 25 seconds.
        JSch jsch = new JSch();
        try {
            session = jsch.getSession(user, ip, port);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no");
            session.setConfig("PreferredAuthentications", "publickey,password");
            session.connect(25 * 1000);
            //180秒发送一次心跳包，防止一直连接的连接自动断开
            session.setServerAliveInterval(180 * 1000);
        } catch (JSchException e) {
            // JSch connection failures become a BaseException with the JSch message.
            logger.error("ip=" + ip + ",port=" + port + ",user=" + user);
            e.printStackTrace();
            throw new BaseException("连接主机失败：" + e.getMessage());
        } catch (Exception e) {
            // Any other failure only disconnects the session and prints a trace, so construction
            // still completes with a disconnected session.
            if (session != null)
                session.disconnect();
            e.printStackTrace();
        }
    }

    public JschUtil(String ip, int port, String user, String password) throws BaseException {
        this(ip, port, user, password, CODE);
    }

    public String getIp() {
        return ip;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Sets canSftp to true first and flips it to false on a JSchException; it is reached only from
     * the two synchronized getters below, so it runs at most once per instance.
     */
    private void initChannelSftp() {
        canSftp = true;
        //建立SFTP通道
        try {
            channelSftp = (ChannelSftp) session.openChannel("sftp");
            channelSftp.connect(SFTP_CONNECT_TIMEOUT);
        } catch (JSchException e) {
            logger.error("ip={},user={}", ip, user);
            canSftp = false;
            e.printStackTrace();
        }
    }

    /**
     * Opens the SFTP channel on first use; after a failed open, later calls return whatever
     * channel object is left, without retrying.
     */
    public synchronized ChannelSftp getChannelSftp() {
        if (canSftp == null) {
            initChannelSftp();
        }
        return channelSftp;
    }

    public synchronized boolean canSftp() {
        if (canSftp == null) {
            initChannelSftp();
        }
        return canSftp;
    }

    // ls -all path >> ChannelSftp.LsEntry.getLongname()
    public Vector<ChannelSftp.LsEntry> sftpLs(String path) {
        // On an SftpException the error is logged and an empty vector is returned, so "no entries"
        // and "listing failed" look the same to callers.
        Vector<ChannelSftp.LsEntry> files = new Vector<>();
        try {
            files = getChannelSftp().ls(path);
        } catch (SftpException e) {
            logger.error("ip={},path={},msg={}", ip, path, e.getMessage());
        }
        return files;
    }

    public boolean sftpExists(String path) {
        try {
            // lstat does not follow symbolic links, so a dangling link counts as existing; any
            // SftpException, including permission or connection errors, gives false.
            getChannelSftp().lstat(path);
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    /**
     * Opens the shell channel once, with the early return and the synchronized keyword guarding
     * repeat calls. It reads the login output for up to 5 seconds without failing on timeout and
     * learns the prompt from its last line, e.g. "Last login ...\r\nuser@host:~$ " gives
     * "user@host:~$ ". If anything throws, r stays "" and prompt stays blank, which makes later
     * shell() calls fail.
     */
    private synchronized void initChannelShell() {
        if (channelShell != null) return;
        logger.info("{},initChannelShell begin.", ip);
        String r = "";
        try {
            channelShell = (ChannelShell) session.openChannel("shell");
            // The input stream is taken before connect so that the login output is captured from
            // the start.
            InputStream in = channelShell.getInputStream();
            // A pseudo-terminal is requested before connecting, so the remote side runs an
            // interactive login shell that prints a prompt.
            channelShell.setPty(true);
            channelShell.connect(SHELL_CONNECT_TIMEOUT);
            r = read(in, 5000, false, NEED_CHANGE_PASSWORD_TEXT, NEED_CHANGE_PASSWORD_TEXT_CN);
            logger.info("ip={},r={}", ip, r);
            if (StringUtils.isBlank(prompt)) {
                if (StringUtils.isBlank(r)) {
                    logger.warn("获取prompt失败！");
                } else {
                    // 登录输出的最后一行作为命令提示符
                    String[] arr = r.split("\\r?\\n");
                    prompt = arr[arr.length - 1];
                    logger.info("ip={},user={},prompt={}", ip, user, prompt);
                }
            }
        } catch (Exception e) {
            logger.error("ip={},user={}", ip, user);
            e.printStackTrace();
        }
        // Set on every path, including failure, where the empty r makes it false.
        if (r.contains(NEED_CHANGE_PASSWORD_TEXT) || r.contains(NEED_CHANGE_PASSWORD_TEXT_CN)) {
            needChangePassword = true;
        } else {
            needChangePassword = false;
        }
        shellLoginInfo = r;
        if (shellLoginInfo == null) {
            shellLoginInfo = "";
        }
        logger.info("{},initChannelShell end.", ip);
    }

    public String getShellLoginInfo() {
        // The first call opens the shell channel as a side effect.
        if (shellLoginInfo == null) {
            initChannelShell();
        }
        return shellLoginInfo;
    }

    public boolean needChangePassword() {
        // Also opens the shell channel on first call; the value reflects only the login output
        // seen at that time.
        if (needChangePassword == null) {
            initChannelShell();
        }
        return needChangePassword;
    }

    /**
     * 判断是否可以执行远程命令，目前是通过whoami命令来判断的
     *
     * @return
     */
    public synchronized boolean canSsh() {
        // Runs whoami once through exec and caches the answer. It is true only when the trimmed
        // output equals user, e.g. "root\r\n" from the pty matches user "root"; a null or blank
        // result gives false.
        if (canSsh != null) {
            return canSsh;
        }
        String cmd = "whoami";
        String username = exec(cmd);
        if (StringUtils.isNotBlank(username) && username.trim().equals(user)) {
            canSsh = true;
        } else {
            canSsh = false;
        }
        return canSsh;
    }

    /**
     * 等待prompt或者指定的字符出现，超时时间由timeout指定
     *
     * @param cmd
     * @param timeout 超时时间
     * @param ends    命令输出结束字符
     * @return
     */
    public String shell(String cmd, long timeout, String... ends) {
        // Writes cmd plus a newline into the shared shell and reads until the output ends with one
        // of ends or the prompt. A timeout throws BaseException, and the raw text read so far is
        // returned, including the marker that stopped the read.
        if (channelShell == null) {
            initChannelShell();
        }
        if (StringUtils.isBlank(prompt)) {
            throw new BaseException("prompt不能为空");
        }

        String result = "";
        try {
            InputStream in = channelShell.getInputStream();
            write(cmd, channelShell.getOutputStream());
            // The prompt is appended as the last end marker, e.g. ends {"Password:"} becomes
            // {"Password:", prompt}.
            String[] e = new String[ends.length + 1];
            System.arraycopy(ends, 0, e, 0, ends.length);
            e[e.length - 1] = prompt;
            result = read(in, timeout, true, e);
            logger.info("ip={},cmd={},result={}", ip, cmd, result);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 等待prompt或者指定的字符出现
     *
     * @param cmd
     * @param ends 命令输出结束字符
     * @return
     */
    public String shell(String cmd, String... ends) {
        // Uses the 30-second default read timeout.
        return shell(cmd, SHELL_READ_TIMEOUT, ends);
    }


    /**
     * Collects shell output on a fresh one-thread pool that is shut down each call. The worker
     * drains available bytes without blocking, then stops if the whole decoded buffer ends with
     * any marker, the channel is closed, or it is interrupted; otherwise it sleeps 1 second, so a
     * finished command can take up to a second to be noticed. The caller waits up to timeout, and
     * either way returns what was collected.
     */
    private String read(final InputStream in, long timeout, boolean timeoutThrow, final String... ends) throws UnsupportedEncodingException {
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("JschUtil-pool-%d").build();
        ExecutorService singleThreadPool = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1),
                threadFactory,
                new ThreadPoolExecutor.AbortPolicy());

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Runnable runnable = () -> {
            try {
                byte[] tmp = new byte[1024];
                while (!Thread.currentThread().isInterrupted()) {
                    while (in.available() > 0) {
                        int size = in.read(tmp, 0, 1024);
                        if (size < 0) break;
                        bos.write(tmp, 0, size);
                    }
                    boolean end = false;
                    for (String s : ends) {
                        if (bos.toString(code).endsWith(s)) {
                            end = true;
                            break;
                        }
                    }
                    if (end)
                        break;
                    if (channelShell.isClosed()) {
                        break;
                    }
                    //delay
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the outer loop condition ends the worker.
                        Thread.currentThread().interrupt();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        Future<?> future = singleThreadPool.submit(runnable);
        try {
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker; with timeoutThrow false the partial output is
            // returned instead of an exception.
            future.cancel(true);
            if (timeoutThrow)
                throw new BaseException("读取数据超时");
        } catch (InterruptedException e) {
            e.printStackTrace();
            future.cancel(true);
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            // shutdownNow also interrupts the worker on the success and failure paths, so no
            // polling thread outlives the call.
            singleThreadPool.shutdownNow();
        }
        return bos.toString(code);
    }


    /**
     * 等待prompt或者指定的字符出现，超时时间由timeout指定
     *
     * @param cmd
     * @param timeout 超时时间
     * @param ends    命令输出结束字符
     * @return
     */
    public String shell(String cmd, long timeout, ByteArrayOutputStream bos, String... ends) throws InterruptedException {
        // Like the shell method above, but output builds up in the caller's stream, which another
        // thread can watch while the read runs. End markers are checked against the whole stream,
        // including content already in it before the call. A timeout always throws, and an
        // interrupt is passed back to the caller.
        if (channelShell == null) {
            initChannelShell();
        }
        if (StringUtils.isBlank(prompt)) {
            throw new BaseException("prompt不能为空");
        }

        String result = "";
        try {
            InputStream in = channelShell.getInputStream();
            write(cmd, channelShell.getOutputStream());
            String[] e = new String[ends.length + 1];
            System.arraycopy(ends, 0, e, 0, ends.length);
            e[e.length - 1] = prompt;
            result = read(cmd, in, timeout, bos, e);
            logger.info("ip={},cmd={},result={}", ip, cmd, result);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 等待prompt或者指定的字符出现
     *
     * @param cmd
     * @param ends 命令输出结束字符
     * @return
     */
    public String shell(String cmd, ByteArrayOutputStream bos, String... ends) throws InterruptedException {
        // Uses the 30-second default read timeout with the caller's stream.
        return shell(cmd, SHELL_READ_TIMEOUT, bos, ends);
    }

    /**
     * Same polling scheme as the other read, but it also stops when the channel reports EOF. A
     * timeout always throws BaseException naming the ip and command, and an interrupt of the
     * waiting thread cancels the worker and is rethrown.
     */
    private String read(String cmd, final InputStream in, long timeout, final ByteArrayOutputStream bos, final String... ends) throws UnsupportedEncodingException, InterruptedException {
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("JschUtil-pool-%d").build();
        ExecutorService singleThreadPool = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1),
                threadFactory,
                new ThreadPoolExecutor.AbortPolicy());

        Runnable runnable = () -> {
            try {
                byte[] tmp = new byte[1024];
                while (!Thread.currentThread().isInterrupted()) {
                    while (in.available() > 0) {
                        int size = in.read(tmp, 0, 1024);
                        if (size < 0) break;
                        bos.write(tmp, 0, size);
                    }
                    boolean end = false;
                    for (String s : ends) {
                        if (bos.toString(code).endsWith(s)) {
                            end = true;
                            break;
                        }
                    }
                    if (end)
                        break;
                    if (channelShell.isClosed()) {
                        break;
                    }
                    if (channelShell.isEOF()) {
                        logger.warn("EOF,ip={},user={},cmd={}", ip, user, cmd);
                        break;
                    }
                    //delay
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        Future<?> future = singleThreadPool.submit(runnable);
        try {
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            String msg = "读取数据超时：" + ip + "," + cmd;
            throw new BaseException(msg);
        } catch (InterruptedException e) {
            future.cancel(true);
            logger.warn("线程中断：" + ip + "," + cmd);
            throw e;
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            singleThreadPool.shutdownNow();
        }
        return bos.toString(code);
    }

    /**
     * Opens a new exec channel for each call, applies the environment entries, runs cmd under a
     * pty, and reads stdout and then stderr until the channel closes. It returns stdout only: ""
     * after a JSch or IO error, and possibly null when the channel had already closed with nothing
     * buffered. The channel is always disconnected in finally.
     */
    public String exec(String cmd, Map<String, String> env, boolean logResult) {
        String result = "", error = "";
        ChannelExec channelExec = null;
        try {
            channelExec = (ChannelExec) session.openChannel("exec");
            if (env != null && env.size() > 0) {
                for (Map.Entry<String, String> entry : env.entrySet()) {
                    channelExec.setEnv(entry.getKey(), entry.getValue());
                }
            }
            channelExec.setPty(true);
            channelExec.setCommand(cmd);
            // No local stdin is attached to the remote command.
            channelExec.setInputStream(null);
            channelExec.setErrStream(null);

            InputStream in = channelExec.getInputStream();
            InputStream errorIn = channelExec.getErrStream();
            channelExec.connect(EXEC_CONNECT_TIMEOUT);

            // stdout is read to completion first, and since that loop ends only when the channel
            // closes, stderr is read only after the command has finished.
            result = read(channelExec, in);
            error = read(channelExec, errorIn);
        } catch (JSchException | IOException e) {
            logger.error("ip={},cmd={}", ip, cmd);
            e.printStackTrace();
        } finally {
            if (channelExec != null) {
                channelExec.disconnect();
            }
        }
        if (logResult) {
            logger.info("ip={},cmd={},cmdResult={},error={}", ip, cmd, result, error);
        }
        return result;
    }

    /**
     * 执行远程命令
     *
     * @param cmd
     * @return
     */
    public String exec(String cmd) {
        return exec(cmd, null, true);
    }

    public String exec(String cmd, Map<String, String> env) {
        return exec(cmd, env, true);
    }

    /**
     * Runs stat on the file without logging its output and parses the time from the Change line;
     * it returns null when the line is absent, when exec returned null, or when parsing fails.
     */
    public LocalDateTime getChangeTime(String file) {
        try {
            //匹配stat输出中形如 Change: yyyy-MM-dd HH:mm:ss 的部分
            String r = exec("stat " + file, null, false);
            Matcher matcher = changeTimePattern.matcher(r);
            if (matcher.find()) {
                // Splitting the match on ": " leaves the date and time as the second element,
                // which is parsed with the same pattern the regex enforces.
                return DateUtil.getLocalDateTime(matcher.group().split(": ")[1], "yyyy-MM-dd HH:mm:ss");
            } else {
                logger.info("ip={},cmd={},r={}", ip, "stat " + file, r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Polls until the channel closes and its buffer is drained, sleeping 1 second between checks,
     * with no timeout of its own. Output mentioning an expired password aborts with BaseException,
     * checked with the platform default charset. A channel already closed with nothing available
     * returns null.
     */
    private String read(ChannelExec channelExec, InputStream in) throws IOException {
        //通道已关闭且没有可读数据时，直接返回null
        if (channelExec.isClosed() && in.available() == 0) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] tmp = new byte[1024];
        while (true) {
            while (in.available() > 0) {
                int size = in.read(tmp, 0, 1024);
                if (size < 0) break;
                bos.write(tmp, 0, size);
            }
            if (bos.toString().contains("Your password has expired")) {
                throw new BaseException("用户密码过期");
            }
            if (channelExec.isClosed()) {
                // Bytes can still be buffered after close, so the loop drains them before
                // returning.
                if (in.available() > 0) continue;
                return bos.toString(code);
            }
            //delay
            try {
                Thread.sleep(1000);
            } catch (Exception ignored) {
            }
        }
    }

    private void write(String value, OutputStream out) throws IOException {
        // The trailing newline makes the shell run the line, and flush sends it immediately rather
        // than leaving it buffered.
        out.write((value + "\n").getBytes(code));
        out.flush();
    }
    
    /**
     * Closes the shell, then SFTP, then the session. The fields are not cleared, so later calls
     * find the closed channels non-null and reuse them instead of reopening.
     */
    public void disconnect() {
        if (channelShell != null)
            channelShell.disconnect();
        if (channelSftp != null)
            channelSftp.disconnect();
        if (session != null)
            session.disconnect();
    }
}
