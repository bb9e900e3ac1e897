/*
 * Encrypts and decrypts strings with a DES transformation fixed at construction, and adds hex and
 * Base64 wrappers around the byte results. The constructor generates a DES key or wraps the
 * caller's bytes. Unless the transformation contains ECB or an IV is supplied, it also creates a
 * random 8-byte IV. encrypt and decrypt each build a new Cipher and choose IV or no IV by the same
 * test. A peer therefore needs the same transformation, key and IV, which it can get from the
 * getters.
 */
package io.github.alrimex.common.security;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加解密工具类
 */
public class DesUtil {

    /**
     * The Cipher transformation; its text also decides whether an IV is created and used.
     */
    private String algorithm;
    private SecretKey secretKey;

    private byte[] iv;

    /**
     * DES工具正式构造函数
     *
     * @param algorithm 算法
     * @param key       密钥，为null时采用随机生成
     * @param iv        初始化向量，非ECB模式为null时采用随机生成
     * @throws NoSuchAlgorithmException 不支持的算法时抛出异常
     */
    public DesUtil(String algorithm, byte[] key, byte[] iv) throws NoSuchAlgorithmException {
        this.algorithm = algorithm;

        if (key == null) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("DES");
            // DES密钥长度56，对应8字节密钥
            keyGenerator.init(56);
            secretKey = keyGenerator.generateKey();
        } else {
            secretKey = new SecretKeySpec(key, "DES");
        }

        // ECB模式不需要向量
        if (iv == null) {
            if (!algorithm.toUpperCase().contains("ECB")) {
                // DES works on 8-byte blocks, so IV modes need an 8-byte vector, not the 16 bytes
                // used for AES.
                this.iv = new byte[8];
                SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(this.iv);
            }
        } else {
            this.iv = iv;
        }
    }

    /**
     * DES工具简化构造函数
     *
     * @param algorithm 算法
     * @throws NoSuchAlgorithmException 不支持的算法时抛出异常
     */
    public DesUtil(String algorithm) throws NoSuchAlgorithmException {
        this(algorithm, null, null);
    }

    /**
     * 加密
     *
     * @param plainText 原始明文
     * @return 加密数据
     */
    public byte[] encrypt(String plainText) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);

        // ECB模式或DES不需要向量
        if (!algorithm.toUpperCase().contains("ECB") && !algorithm.equals("DES")) {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        }

        // The plaintext becomes bytes in the platform default charset; decrypt decodes with the
        // same default, so a round trip on one platform returns the original string.
        return cipher.doFinal(plainText.getBytes());
    }

    /**
     * 加密并转换为Hex
     *
     * @param plainText 原始明文
     * @return 加密Hex
     * @throws Exception 加密时的异常
     */
    public String encryptToHex(String plainText) throws Exception {
        byte[] encryptData = encrypt(plainText);
        // The hex text comes from HexUtil; decryptHex reverses it through HexUtil.hexToBytes.
        return HexUtil.bytesToHex(encryptData);
    }

    /**
     * 加密并转换为Base64
     *
     * @param plainText 原始明文
     * @return 加密Base64
     * @throws Exception 加密时的异常
     */
    public String encryptToBase64(String plainText) throws Exception {
        byte[] encryptData = encrypt(plainText);
        return Base64.getEncoder().encodeToString(encryptData);
    }

    /**
     * 解密
     *
     * @param encryptData 加密数据
     * @return 原始数据
     */
    public String decrypt(byte[] encryptData) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);

        // This test must match the one in encrypt; otherwise an IV-mode ciphertext would be
        // decrypted without its IV, or the reverse.
        if (!algorithm.toUpperCase().contains("ECB") && !algorithm.equals("DES")) {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
        }

        byte[] decryptData = cipher.doFinal(encryptData);

        // Returns text decoded with the platform default charset, so this class is meant for text
        // plaintext.
        return new String(decryptData);
    }

    /**
     * 解密Hex
     *
     * @param encryptDataHex 加密Hex
     * @return 原始明文
     * @throws Exception 解密异常
     */
    public String decryptHex(String encryptDataHex) throws Exception {
        byte[] encryptData = HexUtil.hexToBytes(encryptDataHex);
        return decrypt(encryptData);
    }

    /**
     * 解密Base64
     *
     * @param encryptDataBase64 加密Base64
     * @return 原始明文
     * @throws Exception 解密异常
     */
    public String decryptBase64(String encryptDataBase64) throws Exception {
        byte[] encryptData = Base64.getDecoder().decode(encryptDataBase64);
        return decrypt(encryptData);
    }

    // 密钥
    public SecretKey getSecretKey() {
        return secretKey;
    }

    public String getSecretKeyBase64() {
        return Base64.getEncoder().encodeToString(secretKey.getEncoded());
    }

    // 向量
    public byte[] getIv() {
        return iv;
    }

    /**
     * Meaningful only in IV modes; under ECB with no supplied IV the field is null.
     */
    public String getIvBase64() {
        return Base64.getEncoder().encodeToString(iv);
    }
}
