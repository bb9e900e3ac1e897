/*
 * Encrypts and decrypts with one AES transformation string, key and IV that are fixed when the
 * object is built. The constructor either wraps the caller's key bytes or generates a random key.
 * Unless an IV is given or the transformation contains ECB, it also creates a random 16-byte IV.
 * Every encrypt and decrypt call builds a new Cipher from these three fields. To decrypt
 * elsewhere, read the key and IV through the getters and pass them to the three-argument
 * constructor with the same transformation.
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
 * AES加解密工具类
 */
public class AesUtil {

    /**
     * The full transformation passed to Cipher.getInstance; its text also sets the generated key
     * size and whether an IV is used.
     */
    private String algorithm;
    private SecretKey secretKey;

    private byte[] iv;

    /**
     * AES工具正式构造函数
     *
     * @param algorithm 算法
     * @param key       密钥，为null时采用随机生成
     * @param iv        初始化向量，非ECB模式为null时采用随机生成
     * @throws NoSuchAlgorithmException 不支持的算法时抛出异常
     */
    public AesUtil(String algorithm, byte[] key, byte[] iv) throws NoSuchAlgorithmException {
        this.algorithm = algorithm;

        if (key == null) {
            SecureRandom secureRandom = new SecureRandom();

            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");

            // 算法包含指定长度时使用该长度，否则默认192
            int keySize = 192;
            // The size comes from the first of 128, 192 or 256 found in the name, checked in that
            // order. For example, "AES_256/GCM/NoPadding" gives 256, while "AES/CBC/PKCS5Padding"
            // has no number and keeps 192.
            if (algorithm.contains("128")) {
                keySize = 128;
            } else if (algorithm.contains("192")) {
                keySize = 192;
            } else if (algorithm.contains("256")) {
                keySize = 256;
            }
            keyGenerator.init(keySize, secureRandom);

            secretKey = keyGenerator.generateKey();
        } else {
            secretKey = new SecretKeySpec(key, "AES");
        }

        // ECB模式不需要向量
        if (iv == null) {
            // The ECB test ignores case, so "aes/ecb/pkcs5padding" gets no IV and getIv returns
            // null. A bare "AES" still gets an IV here, but encrypt and decrypt never use it.
            if (!algorithm.toUpperCase().contains("ECB")) {
                this.iv = new byte[16];
                SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(this.iv);
            }
        } else {
            this.iv = iv;
        }

    }

    /**
     * AES工具简化构造函数
     *
     * @param algorithm 算法
     * @throws NoSuchAlgorithmException 不支持的算法时抛出异常
     */
    public AesUtil(String algorithm) throws NoSuchAlgorithmException {
        this(algorithm, null, null);
    }

    /**
     * 加密
     *
     * @param data 原始数据
     * @return 加密数据
     */
    public byte[] encrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);

        // ECB模式或AES不需要向量
        if (algorithm.toUpperCase().contains("ECB") || algorithm.equals("AES")) {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        }

        return cipher.doFinal(data);
    }

    /**
     * 加密
     *
     * @param plainText 原始明文
     * @return 加密数据
     * @throws Exception 加密时的异常
     */
    public byte[] encrypt(String plainText) throws Exception {
        // The text is converted with the platform default charset, so the decrypting side must
        // decode with that same charset.
        return encrypt(plainText.getBytes());
    }

    /**
     * 加密并转换Base64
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
    public byte[] decrypt(byte[] encryptData) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);

        // ECB模式或AES不需要向量
        if (!algorithm.toUpperCase().contains("ECB") && !algorithm.equals("AES")) {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
        }

        return cipher.doFinal(encryptData);
    }

    /**
     * 解密Base64
     *
     * @param encryptDataBase64 加密Base64
     * @return 原始数据
     * @throws Exception 解密异常
     */
    public byte[] decryptBase64(String encryptDataBase64) throws Exception {
        byte[] encryptData = Base64.getDecoder().decode(encryptDataBase64);
        // Returns raw plaintext bytes; turning them back into text is left to the caller.
        return decrypt(encryptData);
    }

    // 向量
    public byte[] getIv() {
        return iv;
    }

    /**
     * Meaningful only when an IV exists; under ECB with no supplied IV the field stays null.
     */
    public String getIvBase64() {
        return Base64.getEncoder().encodeToString(iv);
    }

    // 密钥
    public SecretKey getSecretKey() {
        return secretKey;
    }

    /**
     * Gives the encoded key bytes, which can be decoded and passed back as the key argument of the
     * constructor.
     */
    public String getSecretKeyBase64() {
        return Base64.getEncoder().encodeToString(secretKey.getEncoded());
    }
}
