/*
 * Encrypts and decrypts bytes, strings and Base64 text with a password-based cipher whose
 * algorithm name the caller supplies. The constructor turns the password into a SecretKey once and
 * fixes the salt, the iteration count and, for names containing AES, the IV. Encrypt and decrypt
 * rebuild the same PBEParameterSpec from these fields on every call, so one instance can decrypt
 * what it encrypted. Data encrypted under a generated salt or IV can be decrypted later only by
 * passing getSalt, getIterationCount and getIv into a new instance with the same password.
 */
package io.github.alrimex.common.security;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PbeUtil {
    //迭代计算次数
    private static final int defaultIterationCount = 1000;
    private String algorithm;
    private String password;
    private byte[] salt;
    private Integer iterationCount;
    private SecretKey secretKey;
    //只支持AES加密情况下传递此参数，其他算法不需要
    private byte[] iv;

    public PbeUtil(String algorithm, String password, byte[] salt, Integer iterationCount, byte[] iv) throws NoSuchAlgorithmException, InvalidKeySpecException {
        this.algorithm = algorithm;
        this.password = password;
        // The key spec holds only the password; salt and iteration count are not part of the key
        // and reach the cipher through PBEParameterSpec at init.
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(algorithm);
        secretKey = secretKeyFactory.generateSecret(pbeKeySpec);


        // A null salt gets 8 random bytes, so two instances built from the same password without a
        // salt produce different ciphertexts and cannot decrypt each other's output.
        if (salt == null) {
            //利用安全的随机数生成8字节的随机加密因子
            SecureRandom secureRandom = new SecureRandom();
            this.salt = new byte[8];
            secureRandom.nextBytes(this.salt);
        } else {
            this.salt = salt;
        }
        if (iterationCount == null) {
            //迭代计算次数
            this.iterationCount = defaultIterationCount;
        } else {
            this.iterationCount = iterationCount;
        }
        //只支持AES加密情况下传递此参数，其他算法不需要
        if (iv == null) {
            // Only names containing AES, in any case, get a random 16-byte IV; for other names iv
            // stays null and is never read, because encrypt and decrypt branch on the same test.
            if (algorithm.toUpperCase().contains("AES")) {
                //16字节长度的初始化向量
                SecureRandom secureRandom = new SecureRandom();
                this.iv = new byte[16];
                secureRandom.nextBytes(this.iv);
            }
        } else {
            this.iv = iv;
        }
    }

    public PbeUtil(String algorithm, String password, byte[] salt, Integer iterationCount) throws NoSuchAlgorithmException, InvalidKeySpecException {
        this(algorithm, password, salt, iterationCount, null);
    }

    public PbeUtil(String algorithm, String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        this(algorithm, password, null, null);
    }

    //生成密钥的Base64，谨慎使用，存在安全风险
    public String getSecretKeyBase64() {
        return Base64.getEncoder().encodeToString(secretKey.getEncoded());
    }

    public byte[] encrypt(byte[] data) throws Exception {
        PBEParameterSpec pbeParameterSpec;
        // Repeats the constructor's name test, which ensures that iv was set whenever this branch
        // is taken.
        if (algorithm.toUpperCase().contains("AES")) {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            pbeParameterSpec = new PBEParameterSpec(salt, iterationCount, ivParameterSpec);
        } else {
            pbeParameterSpec = new PBEParameterSpec(salt, iterationCount);
        }
        Cipher cipher = Cipher.getInstance(algorithm);
        //加密
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, pbeParameterSpec);
        return cipher.doFinal(data);
    }

    public byte[] encrypt(String plainText) throws Exception {
        // getBytes uses the platform default charset, as does new String in decryptBase64ToString,
        // so both sides must run with the same default.
        return encrypt(plainText.getBytes());
    }

    public String encryptToBase64(String plainText) throws Exception {
        byte[] encryptData = encrypt(plainText);
        return Base64.getEncoder().encodeToString(encryptData);
    }

    public byte[] decrypt(byte[] encryptData) throws Exception {
        PBEParameterSpec pbeParameterSpec;
        if (algorithm.toUpperCase().contains("AES")) {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            pbeParameterSpec = new PBEParameterSpec(salt, iterationCount, ivParameterSpec);
        } else {
            pbeParameterSpec = new PBEParameterSpec(salt, iterationCount);
        }
        Cipher cipher = Cipher.getInstance(algorithm);
        //解密
        cipher.init(Cipher.DECRYPT_MODE, secretKey, pbeParameterSpec);
        return cipher.doFinal(encryptData);
    }

    public byte[] decryptBase64(String encryptDataBase64) throws Exception {
        byte[] encryptData = Base64.getDecoder().decode(encryptDataBase64);
        return decrypt(encryptData);
    }

    public String decryptBase64ToString(String encryptDataBase64) throws Exception {
        return new String(decryptBase64(encryptDataBase64));
    }

    public byte[] getSalt() {
        return salt;
    }

    public Integer getIterationCount() {
        return iterationCount;
    }

    public byte[] getIv() {
        return iv;
    }
}
