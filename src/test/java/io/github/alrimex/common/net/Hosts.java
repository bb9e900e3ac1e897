/*
 * Holds the addresses, ports and credentials of the loopback test hosts shared by the net tests.
 * Each value reads a system property and falls back to a default, so the suite can point at other
 * hosts without code changes.
 */
package io.github.alrimex.common.net;

/**
 * The test hosts that src/test/hosts/start.sh starts on loopback; system properties override the defaults.
 */
final class Hosts {
    /**
     * Holds constants only and is never instantiated.
     */
    private Hosts() {}

    static final String HOST = System.getProperty("host.address", "127.0.0.1");
    static final int SSH_PORT = Integer.getInteger("host.ssh.port", 2222);
    static final int TELNET_PORT = Integer.getInteger("host.telnet.port", 2323);
    /**
     * Uses the host/port form; by default this is HOST followed by "/1161".
     */
    static final String SNMP_ADDRESS = System.getProperty("host.snmp.address", HOST + "/1161");
    static final String USER = System.getProperty("host.user", "citest");
    static final String PASSWORD = System.getProperty("host.password", "Citest-pass1");
    static final String SNMP_AUTH_PASS = System.getProperty("host.snmp.authPass", "Authpass-123");
    static final String SNMP_PRIV_PASS = System.getProperty("host.snmp.privPass", "Privpass-123");
}
