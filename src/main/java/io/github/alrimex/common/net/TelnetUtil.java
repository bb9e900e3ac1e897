/*
 * Drives a telnet session through Apache Commons Net's TelnetClient: it connects, optionally walks
 * a login dialogue, then sends commands and collects output until a terminator string appears.
 * Each instance keeps one client, a default terminator and a charset that the command methods
 * share. exeCmd and exeCmdNoEnter write to the client's output stream, then read its input stream
 * through the private read overloads, which all end in one timed read. That read runs on a newly
 * built single-thread pool and throws BaseException once its timeout passes.
 */
package io.github.alrimex.common.net;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.github.alrimex.common.exception.BaseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于apache common-net 实现telnet的连接
 *
 */
public class TelnetUtil {
    private static final Logger logger = LoggerFactory.getLogger(TelnetUtil.class);
    /**
     * In milliseconds, so 40 seconds; every read overload without a timeout argument uses it.
     */
    private static final long READ_TIMEOUT = 40000L;
    private static final String CODE = "utf-8";

    private final TelnetClient telnet;
    /**
     * Terminator text the command methods wait for when they are called without ends.
     */
    private final String end;
    private final String code;

    /**
     * Logs in by waiting for "login: ", sending the user, waiting for "Password: " and sending the
     * password, in that order, with each wait bounded by READ_TIMEOUT. The prompts are matched in
     * UTF-8 through the static read overloads, while write encodes the credentials with the given
     * code.
     */
    public TelnetUtil(String ip, int port, String user, String password, String end, String code) throws BaseException {
        this.end = end;
        this.code = code;
        telnet = new TelnetClient();
        try {
            telnet.connect(ip, port);
            InputStream in = telnet.getInputStream();
            OutputStream out = telnet.getOutputStream();

            read("login: ", in);
            write(user, out);
            read("Password: ", in);
            write(password, out);
            // Stops on the expected terminator or on a new login prompt, so the text read so far
            // can then be checked for the failure message.
            String r = read(new String[]{end, "\nlogin: "}, in);
            String loginIncorrect = "Login incorrect";
            if (r.contains(loginIncorrect)) {
                throw new BaseException("连接主机(" + ip + ")用户名密码错误");
            }
            logger.info("登录" + ip + "成功！");
        } catch (Exception e) {
            // Any exception in the sequence, including the one thrown just above, lands here: the
            // client is disconnected before BaseException is thrown, so a failed constructor
            // leaves no socket open.
            try {
                telnet.disconnect();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            logger.error("ip=" + ip + ",port=" + port + ",user=" + user + ",end=" + end);
            e.printStackTrace();
            throw new BaseException("连接主机(" + ip + ")失败");
        }


    }

    public TelnetUtil(String ip, String user, String password, String end) throws BaseException {
        this(ip, 23, user, password, end, CODE);
    }

    /**
     * Only connects; no prompt is read, so the caller drives any login through read and exeCmd.
     */
    public TelnetUtil(String ip, int port, String end, String code) throws BaseException {
        this.end = end;
        this.code = code;
        telnet = new TelnetClient();
        try {
            telnet.connect(ip, port);
        } catch (Exception e) {
            try {
                telnet.disconnect();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            logger.error("ip=" + ip + ",port=" + port);
            e.printStackTrace();
            throw new BaseException("连接主机(" + ip + ")失败");
        }
    }

    /**
     * Decodes with the instance charset; any failure, a timeout included, is printed and gives an
     * empty string instead of an exception.
     */
    public String read(String... ends) {
        String result = "";
        try {
            result = read(ends, telnet.getInputStream(), code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends cmd plus a newline, then reads until one of ends, or until the default end when none
     * are given; exeCmd("ls") returns everything up to and including end. Failures are rethrown as
     * BaseException with the original message.
     */
    public String exeCmd(String cmd, String... ends) {
        logger.info(cmd);
        try {
            write(cmd, telnet.getOutputStream());
            String[] e;
            if (ends.length > 0) {
                e = ends;
            } else {
                e = new String[]{end};
            }
            return read(e, telnet.getInputStream(), code);
        } catch (Exception e) {
            e.printStackTrace();
            throw new BaseException(e.getMessage());
        }
    }

    public String exeCmdNoEnter(String cmd, String... ends) {
        logger.info(cmd);
        try {
            writeNoEnter(cmd, telnet.getOutputStream());
            String[] e;
            if (ends.length > 0) {
                e = ends;
            } else {
                e = new String[]{end};
            }
            return read(e, telnet.getInputStream(), code);
        } catch (Exception e) {
            e.printStackTrace();
            throw new BaseException(e.getMessage());
        }
    }

    public void close() {
        try {
            if (telnet != null) {
                telnet.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        try {
            logger.info("telnet.isConnected()=" + telnet.isConnected() + "telnet.isAvailable()=" + telnet.isAvailable());
            System.out.print("telnet.isConnected()=" + telnet.isConnected() + "telnet.isAvailable()=" + telnet.isAvailable());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return telnet.isConnected();
    }

    /**
     * The task reads one byte at a time, appends it, decodes the whole buffer with code and
     * returns as soon as it ends with any string in ends, so the terminator is part of the result.
     * With ends {"$ "} and input "ab$ " it returns after the fourth byte. End of stream or an
     * exception inside the task returns whatever was buffered.
     */
    private static String read(String[] ends, final InputStream in, final String code, long timeout) throws Exception {
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("TelnetUtil-pool-%d").build();
        // One thread with a 32-slot queue, built for this call alone.
        ExecutorService singleThreadPool = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(32), namedThreadFactory, new ThreadPoolExecutor.AbortPolicy());
        FutureTask<ByteArrayOutputStream> future = new FutureTask<ByteArrayOutputStream>(() -> {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                while (true) {
                    int r = in.read();
                    if (r == -1) {
                        return bos;
                    }
                    bos.write(r);
                    for (String s : ends) {
                        if (bos.toString(code).endsWith(s)) {
                            return bos;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bos;
        });
        singleThreadPool.submit(future);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            // Waits up to timeout; on expiry the task is cancelled with interruption and
            // BaseException is thrown.
            result = future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            e.printStackTrace();
            future.cancel(true);
            logger.info(Arrays.toString(result.toByteArray()));
            logger.info(result.toString(code));
            throw new BaseException("读取数据超时");
        } finally {
            // Runs on every path so the per-call pool's thread does not stay waiting for more
            // work.
            singleThreadPool.shutdown();
        }
        logger.info(result.toString(code));
        return result.toString(code);
    }

    private static String read(String[] ends, InputStream in, String code) throws Exception {

        return read(ends, in, code, READ_TIMEOUT);
    }

    private static String read(String[] ends, InputStream in) throws Exception {

        return read(ends, in, CODE, READ_TIMEOUT);
    }

    private static String read(String end, InputStream in) throws Exception {
        String[] ends = new String[]{end};
        return read(ends, in, CODE, READ_TIMEOUT);
    }

    /**
     * Appends a newline, encodes with the instance charset and flushes so the line goes out at
     * once.
     */
    private void write(String value, OutputStream out) throws Exception {
        out.write((value + "\n").getBytes(code));
        out.flush();
    }

    /**
     * No newline is added, and PrintStream encodes with the platform default charset, not code.
     */
    private static void writeNoEnter(String value, OutputStream out) {
        PrintStream ps = new PrintStream(out);
        ps.print(value);
        ps.flush();
    }

    public static void main(String[] args) {
        TelnetUtil t = new TelnetUtil("10.40.10.123", 230, "demohost01:[/home/demo]3 ", CODE);
        t.close();
    }
}
