/*
 * Wraps SNMP4J to read values from a single agent over UDP, as either an SNMPv1/v2c community
 * target or an SNMPv3 user target, depending on the constructor used. Exactly one of the two
 * targets is set, and every request method chooses its PDU type and target by testing whether
 * communityTarget is non-null. get reads one or several OIDs with a single request, and walk adds
 * a subtree traversal through TreeUtils. No response, error bindings and I/O failures give empty
 * strings or empty or partial maps rather than exceptions. Each instance listens on its own UDP
 * transport until close() is called.
 */
package io.github.alrimex.common.net;

import io.github.alrimex.common.exception.BaseException;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

public class SnmpUtil {
    private static final Logger logger = LoggerFactory.getLogger(SnmpUtil.class);

    /**
     * Only these two versions are accepted by the community constructor; SNMPv3 is reached through
     * the user-based constructors.
     */
    public static final int VERSION_1 = SnmpConstants.version1;
    public static final int VERSION_2C = SnmpConstants.version2c;

    /**
     * Protocol names are matched case-insensitively, so "sha" or "aes128" are accepted as well.
     */
    public static final String AUTH_PROTOCOL_MD5 = "MD5";
    public static final String AUTH_PROTOCOL_SHA = "SHA";
    public static final String PRIV_PROTOCOL_DES = "DES";
    public static final String PRIV_PROTOCOL_3DES = "3DES";
    public static final String PRIV_PROTOCOL_AES128 = "AES128";
    public static final String PRIV_PROTOCOL_AES256 = "AES256";

    /**
     * With one retry and a 5000 ms timeout, an unreachable agent costs about two attempts of five
     * seconds before a null response.
     */
    private static final int RETRIES = 1;
    private static final long TIMEOUT = 5000L;

    /**
     * Set only by the v1/v2c constructor; userTarget is set only by the v3 constructors.
     */
    private CommunityTarget communityTarget;
    private UserTarget userTarget;
    private final Snmp snmp;

    public SnmpUtil(String address, int version, String community) {
        // Checked before anything is built, so a bad version such as 3 fails without opening a UDP
        // transport.
        if (version != VERSION_1 && version != VERSION_2C) {
            throw new BaseException("版本错误,只能为:" + VERSION_1 + "," + VERSION_2C + ",实际为:" + version);
        }
        try {
            communityTarget = new CommunityTarget();
            communityTarget.setAddress(new UdpAddress(address));
            communityTarget.setVersion(version);
            communityTarget.setCommunity(new OctetString(community));
            communityTarget.setRetries(RETRIES);
            communityTarget.setTimeout(TIMEOUT);

            TransportMapping transportMapping = new DefaultUdpTransportMapping();
            snmp = new Snmp(transportMapping);
            snmp.listen();
        } catch (Exception e) {
            logger.error("address={},version={}", address, version);
            e.printStackTrace();
            throw new BaseException("创建 snmp 工具类失败：" + e.getMessage());
        }
    }

    /**
     * Always sets AUTH_PRIV here; the shorter constructors lower the level after delegating. A
     * blank protocol maps to null for both protocol and passphrase, and an unknown name throws
     * BaseException, which is unchecked and passes through the IOException catch.
     */
    public SnmpUtil(String address, String securityName, String authProtocol, String authPass, String privProtocol, String privPass) {
        try {
            userTarget = new UserTarget();
            userTarget.setAddress(new UdpAddress(address));
            userTarget.setVersion(SnmpConstants.version3);
            userTarget.setSecurityName(new OctetString(securityName));
            userTarget.setSecurityLevel(SecurityLevel.AUTH_PRIV);
            userTarget.setRetries(RETRIES);
            userTarget.setTimeout(TIMEOUT);

            OID authenticationProtocol;
            OctetString authenticationPassphrase;
            if (StringUtils.isBlank(authProtocol)) {
                authenticationProtocol = null;
                authenticationPassphrase = null;
            } else {
                if (AUTH_PROTOCOL_MD5.equalsIgnoreCase(authProtocol)) {
                    authenticationProtocol = AuthMD5.ID;
                } else if (AUTH_PROTOCOL_SHA.equalsIgnoreCase(authProtocol)) {
                    authenticationProtocol = AuthSHA.ID;
                } else {
                    throw new BaseException("不支持的认证协议,应为:" + AUTH_PROTOCOL_MD5 + "," + AUTH_PROTOCOL_SHA + ",实际为:" + authProtocol);
                }
                authenticationPassphrase = new OctetString(authPass);
            }

            OID privacyProtocol;
            OctetString privacyPassphrase;
            if (StringUtils.isBlank(privProtocol)) {
                privacyProtocol = null;
                privacyPassphrase = null;
            } else {
                if (PRIV_PROTOCOL_DES.equalsIgnoreCase(privProtocol)) {
                    privacyProtocol = PrivDES.ID;
                } else if (PRIV_PROTOCOL_3DES.equalsIgnoreCase(privProtocol)) {
                    privacyProtocol = Priv3DES.ID;
                } else if (PRIV_PROTOCOL_AES128.equalsIgnoreCase(privProtocol)) {
                    privacyProtocol = PrivAES128.ID;
                } else if (PRIV_PROTOCOL_AES256.equalsIgnoreCase(privProtocol)) {
                    privacyProtocol = PrivAES256.ID;
                } else {
                    throw new BaseException("不支持的加密协议,应为:" + PRIV_PROTOCOL_DES
                            + "," + PRIV_PROTOCOL_3DES + "," + PRIV_PROTOCOL_AES128 + "," + PRIV_PROTOCOL_AES256
                            + ",实际为:" + privProtocol);
                }
                privacyPassphrase = new OctetString(privPass);
            }

            // Creates a fresh local engine ID and registers a USM built on it with the
            // process-wide SecurityModels singleton; the boots value starts at 0.
            OctetString octetString = new OctetString(MPv3.createLocalEngineID());
            USM usm = new USM(SecurityProtocols.getInstance(), octetString, 0);
            SecurityModels.getInstance().addSecurityModel(usm);

            UsmUser usmUser = new UsmUser(
                    new OctetString(securityName),
                    authenticationProtocol,
                    authenticationPassphrase,
                    privacyProtocol,
                    privacyPassphrase
            );

            TransportMapping transportMapping = new DefaultUdpTransportMapping();
            snmp = new Snmp(transportMapping);
            // The user must be added before requests are sent so that messages for securityName
            // can be authenticated and encrypted with its keys.
            snmp.getUSM().addUser(usmUser);
            snmp.listen();
        } catch (IOException e) {
            e.printStackTrace();
            throw new BaseException("创建 snmp 工具类失败：" + e.getMessage());
        }
    }

    /**
     * For example ("addr", "u", "SHA", "pw") gives SHA authentication, no privacy protocol and
     * level AUTH_NOPRIV.
     */
    public SnmpUtil(String address, String securityName, String authProtocol, String authPass) {
        this(address, securityName, authProtocol, authPass, null, null);
        userTarget.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
    }

    /**
     * Delegates through the four-argument constructor, which first sets AUTH_NOPRIV; this then
     * overrides it with NOAUTH_NOPRIV, with no protocols or passphrases.
     */
    public SnmpUtil(String address, String securityName) {
        this(address, securityName, null, null);
        userTarget.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
    }

    /**
     * Returns "" when there is no response, when the response has no bindings, when the first
     * binding is an exception value such as noSuchObject, or when sending fails with IOException.
     * Only the first returned binding is read.
     */
    public String get(String oid) {
        String result = "";
        try {
            ResponseEvent responseEvent;
            if (communityTarget != null) {
                PDU pdu = new PDU();
                pdu.add(new VariableBinding(new OID(oid)));
                pdu.setType(PDU.GET);
                responseEvent = snmp.send(pdu, communityTarget);
            } else { // userTarget != null
                ScopedPDU scopedPDU = new ScopedPDU();
                scopedPDU.add(new VariableBinding(new OID(oid)));
                responseEvent = snmp.send(scopedPDU, userTarget);
            }

            // 超时或主机不可达时无响应
            if (responseEvent.getResponse() == null) {
                return result;
            }
            logger.debug(responseEvent.getResponse().toString());
            Vector<? extends VariableBinding> variableBindings = responseEvent.getResponse().getVariableBindings();
            if (variableBindings.size() > 0) {
                VariableBinding variableBinding = variableBindings.get(0);
                if (variableBinding.isException()) {
                    logger.warn("oid={},msg={}", variableBinding.getOid(), variableBinding.getVariable().toString());
                } else {
                    result = variableBinding.getVariable().toString();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends all OIDs in one request. The map is keyed by the OIDs returned by the agent, in
     * response order, and exception bindings map to "" rather than being left out. It is empty
     * when there is no response or an IOException occurs.
     */
    public Map<String, String> get(List<String> oids) {
        Map<String, String> result = new LinkedHashMap<>();
        try {
            ResponseEvent responseEvent;
            if (communityTarget != null) {
                PDU pdu = new PDU();
                for (String oid : oids) {
                    pdu.add(new VariableBinding(new OID(oid)));
                }
                pdu.setType(PDU.GET);
                responseEvent = snmp.send(pdu, communityTarget);
            } else { // userTarget != null
                ScopedPDU scopedPDU = new ScopedPDU();
                for (String oid : oids) {
                    scopedPDU.add(new VariableBinding(new OID(oid)));
                }
                responseEvent = snmp.send(scopedPDU, userTarget);
            }

            // 超时或主机不可达时无响应
            if (responseEvent.getResponse() == null) {
                return result;
            }
            logger.debug(responseEvent.getResponse().toString());
            Vector<? extends VariableBinding> variableBindings = responseEvent.getResponse().getVariableBindings();
            for (VariableBinding variableBinding : variableBindings) {
                String v = "";
                if (variableBinding.isException()) {
                    logger.warn("oid={},msg={}", variableBinding.getOid(), variableBinding.getVariable().toString());
                } else {
                    v = variableBinding.getVariable().toString();
                }
                result.put(variableBinding.getOid().toString(), v);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Wraps the varargs array with Arrays.asList and reuses the list version, so both forms send a
     * single request.
     */
    public Map<String, String> get(String... oids) {
        return get(Arrays.asList(oids));
    }

    /**
     * Starts with a plain get of oid itself so that a leaf instance such as one ending in ".0" is
     * still included. It then adds every binding of the subtree below it, keeping each OID's
     * first-seen position in the map. Error events are skipped so the rest of the walk is still
     * collected. Any exception stops the walk and returns what has been gathered so far.
     */
    public Map<String, String> walk(String oid) {
        Map<String, String> result = new LinkedHashMap<>();
        try {
            String value = get(oid);
            if (StringUtils.isNotBlank(value)) {
                // A blank value, including an exception binding or no response, is left out rather
                // than stored as "".
                result.put(oid, value);
            }

            Target target;
            if (communityTarget != null) {
                target = communityTarget;
            } else { // userTarget != null
                target = userTarget;
            }
            // SNMPv1 has no GETBULK, so version 1 walks with GETNEXT.
            int pduType = target.getVersion() == SnmpConstants.version1 ? PDU.GETNEXT : PDU.GETBULK;
            TreeUtils treeUtils = new TreeUtils(snmp, new DefaultPDUFactory(pduType));
            // Sends requests one after another until the agent returns an OID outside the subtree;
            // each TreeEvent holds the bindings of one response.
            List<TreeEvent> treeEvents = treeUtils.getSubtree(target, new OID(oid));
            for (TreeEvent treeEvent : treeEvents) {
                logger.info(treeEvent.toString());
                if (treeEvent.isError()) {
                    logger.warn("treeEvent={}", treeEvent);
                    continue;
                }
                VariableBinding[] variableBindings = treeEvent.getVariableBindings();
                for (VariableBinding variableBinding : variableBindings) {
                    String v = "";
                    if (variableBinding.isException()) {
                        logger.warn("oid={},msg={}", variableBinding.getOid(), variableBinding.getVariable().toString());
                    } else {
                        v = variableBinding.getVariable().toString();
                    }
                    result.put(variableBinding.getOid().toString(), v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Closes the UDP transport; the instance cannot send requests afterwards.
     */
    public void close() {
        try {
            if (snmp != null) {
                snmp.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
