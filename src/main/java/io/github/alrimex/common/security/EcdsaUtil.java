/*
 * Signs text and checks signatures with elliptic-curve keys, using a signature algorithm name the
 * caller supplies, such as SHA256withECDSA. One constructor generates a fresh 256-bit key pair.
 * The other decodes a Base64 X.509 public key and a Base64 PKCS#8 private key, and a blank string
 * leaves that key null. sign needs the private key and verify needs the public key. Each call
 * builds a new Signature from the current signAlgorithm.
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

import org.apache.commons.lang3.StringUtils;

/**
 * ECDSA数字签名工具类
 */
public class EcdsaUtil {
    private static final String algorithm = "EC";
    private String signAlgorithm;
    private PublicKey publicKey;
    private PrivateKey privateKey;


    public EcdsaUtil(String signAlgorithm) throws NoSuchAlgorithmException {
        // 密钥长度固定为256
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
        // Asks the provider for its default 256-bit curve.
        keyPairGenerator.initialize(256);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        this.publicKey = keyPair.getPublic();
        this.privateKey = keyPair.getPrivate();

        this.signAlgorithm = signAlgorithm;
    }


    // 提供外部密钥的构造函数
    public EcdsaUtil(String signAlgorithm, String publicKeyBase64, String privateKeyBase64)
                throws NoSuchAlgorithmException, InvalidKeySpecException {
        this.signAlgorithm = signAlgorithm;

        // 公钥
        if (StringUtils.isNotBlank(publicKeyBase64)) {
            byte[] decode = Base64.getDecoder().decode(publicKeyBase64);
            this.publicKey = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(decode));
        }

        // 私钥
        if (StringUtils.isNotBlank(privateKeyBase64)) {
            byte[] decode = Base64.getDecoder().decode(privateKeyBase64);
            this.privateKey = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(decode));
        }
    }


    public String getSignAlgorithm() {
        return signAlgorithm;
    }

    /**
     * The new name takes effect on the next sign or verify, because neither method keeps a
     * Signature.
     */
    public void setSignAlgorithm(String signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
    }

    public String getPublicKeyBase64() {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    /**
     * Produces the PKCS#8 form that the external-key constructor decodes; a private key must have
     * been loaded or generated.
     */
    public String getPrivateKeyBase64() {
        return Base64.getEncoder().encodeToString(privateKey.getEncoded());
    }

    /**
     * 为明文进行数字签名
     *
     * @param plainText 明文
     * @return 签名数据
     * @throws Exception 数字签名时异常
     */
    public byte[] sign(String plainText) throws Exception {
        Signature signature = Signature.getInstance(signAlgorithm);

        signature.initSign(privateKey);
        // The text is signed as default-charset bytes; verify encodes the same way, so signer and
        // verifier must share that charset.
        signature.update(plainText.getBytes());

        return signature.sign();
    }

    /**
     * 为明文进行数字签名并转换为Base64
     *
     * @param plainText 明文
     * @return 签名Base64
     * @throws Exception 数字签名时异常
     */
    public String signToBase64(String plainText) throws Exception {
        byte[] signData = sign(plainText);
        return Base64.getEncoder().encodeToString(signData);
    }

    /**
     * 对签名数据进行校验
     *
     * @param plainText 原始明文
     * @param signBase64 签名Base64
     * @return 校验结果
     * @throws Exception 校验时异常
     */
    public boolean verify(String plainText, String signBase64) throws Exception {
        Signature signature = Signature.getInstance(signAlgorithm);

        signature.initVerify(publicKey);
        signature.update(plainText.getBytes());
        // A mismatched signature returns false, but Base64 text that cannot be decoded throws
        // instead.
        return signature.verify(Base64.getDecoder().decode(signBase64));
    }
}
