/*
 * Wraps one RSA key pair for encryption, decryption, signing and verification, with Base64 helpers
 * for keys and payloads. The pair is either generated at 2048 bits or decoded from Base64 X.509
 * and PKCS#8 encodings; a blank input leaves that key null, so any method needing it then fails.
 * The overloads without a type encrypt with the public key and decrypt with the private key. Sign
 * uses the private key and verify the public key, both under the algorithm name held in
 * signAlgorithm.
 */
package io.github.alrimex.common.security;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.commons.lang3.StringUtils;

public class RsaUtil {
    private static final String TYPE_PUBLIC = "PUBLIC";
    private static final String TYPE_PRIVATE = "PRIVATE";
    //算法仅支持RSA
    private static final String algorithm = "RSA";
    private PublicKey publicKey;
    private PrivateKey privateKey;
    private String signAlgorithm;

    /**
     * Makes a fresh 2048-bit pair and leaves signAlgorithm null, so sign and verify need
     * setSignAlgorithm first.
     */
    public RsaUtil() throws NoSuchAlgorithmException {
        //生成密钥对
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
        //密钥大小
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        publicKey = keyPair.getPublic();
        privateKey = keyPair.getPrivate();
    }

    /**
     * Generates the pair through the no-arg constructor, then stores the signature algorithm name,
     * for example SHA256withRSA, that sign and verify pass to Signature.getInstance.
     */
    public RsaUtil(String signAlgorithm) throws NoSuchAlgorithmException {
        this();
        this.signAlgorithm = signAlgorithm;
    }

    public RsaUtil(String signAlgorithm, String publicKeyBase64, String privateKeyBase64) throws NoSuchAlgorithmException, InvalidKeySpecException {
        this.signAlgorithm = signAlgorithm;
        // Blank or null strings are skipped, so a verifier can be built from only the public key
        // and a signer from only the private key.
        if (StringUtils.isNotBlank(publicKeyBase64)) {
            //必须要使用X509EncodedKeySpec处理公钥
            byte[] decode = Base64.getDecoder().decode(publicKeyBase64);
            publicKey = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(decode));
        }
        if (StringUtils.isNotBlank(privateKeyBase64)) {
            //必须要使用PKCS8EncodedKeySpec处理私钥
            byte[] decode = Base64.getDecoder().decode(privateKeyBase64);
            privateKey = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(decode));
        }
    }

    public RsaUtil(String publicKeyBase64, String privateKeyBase64) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Passes a null signAlgorithm, so only sign and verify need setSignAlgorithm first;
        // encrypt and decrypt work as is.
        this(null, publicKeyBase64, privateKeyBase64);
    }

    public String getSignAlgorithm() {
        return signAlgorithm;
    }

    public void setSignAlgorithm(String signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
    }

    /**
     * Together with getPrivateKeyBase64 this yields exactly the strings the three-argument
     * constructor decodes, so a generated pair can be stored and rebuilt later.
     */
    public String getPublicKeyBase64() {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    public String getPrivateKeyBase64() {
        return Base64.getEncoder().encodeToString(privateKey.getEncoded());
    }

    /**
     * The type picks the key: "public" in any case selects publicKey, and every other value, null
     * included, selects privateKey.
     */
    public byte[] encrypt(String type, byte[] data) throws Exception {
        // "RSA" without mode or padding takes the provider's default transformation, usually
        // PKCS#1 v1.5. With a 2048-bit key that allows at most 256 - 11 = 245 input bytes per
        // call.
        Cipher cipher = Cipher.getInstance(algorithm);
        //加密
        if (TYPE_PUBLIC.equalsIgnoreCase(type)) {
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        }
        return cipher.doFinal(data);
    }

    public byte[] encrypt(byte[] data) throws Exception {
        return encrypt(TYPE_PUBLIC, data);
    }

    public byte[] encrypt(String plainText) throws Exception {
        return encrypt(TYPE_PUBLIC, plainText.getBytes());
    }

    public String encryptToBase64(String plainText) throws Exception {
        return Base64.getEncoder().encodeToString(encrypt(plainText.getBytes()));
    }

    /**
     * Must use the opposite key from encrypt: data encrypted with the public key needs a type
     * other than PUBLIC here, and the reverse; a mismatch makes doFinal throw.
     */
    public byte[] decrypt(String type, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);
        //解密
        if (TYPE_PUBLIC.equalsIgnoreCase(type)) {
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
        } else {
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
        }
        return cipher.doFinal(data);
    }

    public byte[] decrypt(byte[] data) throws Exception {
        return decrypt(TYPE_PRIVATE, data);
    }

    public byte[] decryptBase64(String dataBase64) throws Exception {
        return decrypt(Base64.getDecoder().decode(dataBase64));
    }

    public String decryptBase64ToStr(String dataBase64) throws Exception {
        return new String(decrypt(Base64.getDecoder().decode(dataBase64)));
    }

    //私钥签名
    public byte[] sign(byte[] data) throws Exception {
        // The signature covers all of data through one update, so its input is not limited to the
        // 245 bytes a single encrypt call accepts.
        Signature signature = Signature.getInstance(signAlgorithm);
        signature.initSign(privateKey);
        signature.update(data);
        return signature.sign();
    }

    public byte[] sign(String plainText) throws Exception {
        return sign(plainText.getBytes());
    }

    public String signToBase64(String plainText) throws Exception {
        byte[] signData = sign(plainText);
        return Base64.getEncoder().encodeToString(signData);
    }

    //公钥验签
    public boolean verify(byte[] data, byte[] signData) throws Exception {
        Signature signature = Signature.getInstance(signAlgorithm);
        signature.initVerify(publicKey);
        signature.update(data);
        // A signature that does not match the data yields false; an unusable key or algorithm name
        // still throws.
        return signature.verify(signData);
    }

    public boolean verify(String plainText, String signBase64) throws Exception {
        // The signature is Base64 text as produced by signToBase64, and the plain text is
        // converted with the default charset, matching sign(String).
        return verify(plainText.getBytes(), Base64.getDecoder().decode(signBase64));
    }
}
