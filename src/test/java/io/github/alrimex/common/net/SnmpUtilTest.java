/*
 * Queries the SNMP agent on the test host through SnmpUtil. It covers single and multi-OID gets
 * and a subtree walk with community versions 1 and 2c, and gets as three version 3 users at rising
 * security levels. It also checks that a port with no agent gives empty results, and that an
 * unsupported version or protocol is refused in the constructor. close in each finally block
 * releases the client before the next one is built.
 */
package io.github.alrimex.common.net;

import static io.github.alrimex.common.net.Hosts.SNMP_ADDRESS;
import static io.github.alrimex.common.net.Hosts.SNMP_AUTH_PASS;
import static io.github.alrimex.common.net.Hosts.SNMP_PRIV_PASS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.alrimex.common.exception.BaseException;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SnmpUtilTest {
    /**
     * sysName.0 and sysDescr.0 from the standard MIB-II system group.
     */
    private static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
    private static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0";

    private static String hostName() throws Exception {
        // Keeps the host name only up to its first dot, so the check holds whether the agent
        // reports a short or a fully qualified name.
        return InetAddress.getLocalHost().getHostName().split("\\.")[0];
    }

    @Test
    void communityVersionsGetAndWalk() throws Exception {
        for (int version : new int[] { SnmpUtil.VERSION_1, SnmpUtil.VERSION_2C }) {
            SnmpUtil snmp = new SnmpUtil(SNMP_ADDRESS, version, "public");
            try {
                assertTrue(snmp.get(SYS_NAME).startsWith(hostName()), snmp.get(SYS_NAME));
                Map<String, String> values = snmp.get(Arrays.asList(SYS_NAME, SYS_DESCR));
                // The keys must come back in request order, so the returned map keeps insertion
                // order.
                assertEquals(Arrays.asList(SYS_NAME, SYS_DESCR), Arrays.asList(values.keySet().toArray()));
                assertTrue(values.get(SYS_DESCR).contains("Linux"), values.toString());
                // The varargs form must give the same map as the list form.
                assertEquals(values, snmp.get(SYS_NAME, SYS_DESCR));
                Map<String, String> system = snmp.walk("1.3.6.1.2.1.1");
                assertEquals(values.get(SYS_NAME), system.get(SYS_NAME));
                // The system subtree of a Linux agent holds well over five scalars; the walk must
                // also include sysName with the value from the get.
                assertTrue(system.size() > 5, system.toString());
            } finally {
                snmp.close();
            }
        }
    }

    /** One at a time: every SnmpUtil of version 3 puts its own USM in SNMP4J's shared security models. */
    @Test
    void version3Users() throws Exception {
        // Levels 0, 1 and 2 build users with no authentication, MD5 authentication, and SHA
        // authentication with AES-128 privacy.
        for (int level = 0; level < 3; level++) {
            SnmpUtil snmp = level == 0 ? new SnmpUtil(SNMP_ADDRESS, "noAuthUser")
                    : level == 1 ? new SnmpUtil(SNMP_ADDRESS, "authUser", SnmpUtil.AUTH_PROTOCOL_MD5, SNMP_AUTH_PASS)
                    : new SnmpUtil(SNMP_ADDRESS, "authPrivUser", SnmpUtil.AUTH_PROTOCOL_SHA, SNMP_AUTH_PASS,
                                   SnmpUtil.PRIV_PROTOCOL_AES128, SNMP_PRIV_PASS);
            try {
                assertTrue(snmp.get(SYS_NAME).startsWith(hostName()), snmp.get(SYS_NAME));
            } finally {
                snmp.close();
            }
        }
    }

    @Test
    void silentAgentGivesEmptyResults() {
        // Nothing answers on port 1, so after the request times out the single get gives "" and
        // the multi get an empty map, without throwing.
        SnmpUtil snmp = new SnmpUtil(Hosts.HOST + "/1", SnmpUtil.VERSION_2C, "public");
        try {
            assertEquals("", snmp.get(SYS_NAME));
            assertTrue(snmp.get(SYS_NAME, SYS_DESCR).isEmpty());
        } finally {
            snmp.close();
        }
    }

    @Test
    void wrongVersionOrProtocolIsRefused() {
        // The version constructor accepts only 1 and 2c, so version 3 with a community is refused.
        assertThrows(BaseException.class, () -> new SnmpUtil(SNMP_ADDRESS, 3, "public"));
        // "SHA512" is not one of the authentication protocols SnmpUtil accepts.
        assertThrows(BaseException.class, () -> new SnmpUtil(SNMP_ADDRESS, "authUser", "SHA512", SNMP_AUTH_PASS));
    }
}
