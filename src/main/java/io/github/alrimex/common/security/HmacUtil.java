/*
 * Computes message authentication codes with a Mac algorithm name from the caller, keyed either by
 * raw bytes or by a password. The byte-key constructors take or generate a key and make a 16-byte
 * salt only for names containing PBE. The password constructors always build a PBE key and a salt.
 * Every instance gets an iteration count, 1000 by default. encode applies salt and count only when
 * the name contains PBE, so a verifier must rebuild the same key, salt and count to reproduce a
 * code.
 */
package io.github.alrimex.common.security;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HmacUtil {
    private static final Logger logger = LoggerFactory.getLogger(HmacUtil.class);

    private static final int defaultIterationCount = 1000;
    private static final int defaultSaltLength = 16;

    private String algorithm;

    // 密钥：由密码生成，或使用指定key、随机key
    private SecretKey secretKey;
    private String password;

    // PBE算法的盐和迭代次数
    private byte[] salt;
    /**
     * Boxed so callers can pass null for the default; the constructors always replace null with a
     * number.
     */
    private Integer iterationCount;

    /**
     * HMAC工具构造体 - key
     *
     * @param algorithm 算法
     * @param key       密钥，为null时采用随机生成
     * @param salt      盐，无则填null
     * @param iterationCount 迭代次数，为null时采用默认值
     */
    public HmacUtil(String algorithm, byte[] key, byte[] salt, Integer iterationCount) {
        this.algorithm = algorithm;

        if (key != null) {
            // The bytes are labelled with the Mac algorithm name, so Mac.init accepts the key
            // directly.
            secretKey = new SecretKeySpec(key, algorithm);
        } else {
            KeyGenerator keyGenerator = null;
            try {
                keyGenerator = KeyGenerator.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) {
                // When the provider has no KeyGenerator for the name, the exception is logged and
                // swallowed, so this constructor never throws for that reason.
                logger.error("{},KeyGenerator不支持的算法:{},将使用SecureRandom生成随机key",
                        e.getMessage(), algorithm);
            }

            if (keyGenerator != null) {
                secretKey = keyGenerator.generateKey();
            } else {
                SecureRandom secureRandom = new SecureRandom();
                key = new byte[16];
                secureRandom.nextBytes(key);
                // The fallback key is always 16 random bytes, whatever the algorithm.
                secretKey = new SecretKeySpec(key, algorithm);
            }
        }

        // 未指定盐时，仅PBE算法生成随机盐，否则盐为null
        if (salt == null) {
            // For example, "HmacSHA256" keeps salt null, so getSaltBase64 returns null, while a
            // name containing pbe in any letter case gets 16 random bytes.
            if (algorithm.toUpperCase().contains("PBE")) {
                SecureRandom secureRandom = new SecureRandom();
                this.salt = new byte[defaultSaltLength];
                secureRandom.nextBytes(this.salt);
            }
        } else {
            this.salt = salt;
        }

        if (iterationCount == null) {
            this.iterationCount = defaultIterationCount;
        } else {
            this.iterationCount = iterationCount;
        }
    }

    /**
     * HMAC工具非PBE算法简化构造体 - key
     *
     * @param algorithm 算法
     * @param key       密钥，为null时采用随机生成
     * @param salt      盐，无则填null
     */
    public HmacUtil(String algorithm, byte[] key, byte[] salt) {
        this(algorithm, key, salt, null);
    }

    /**
     * HMAC工具非PBE算法简化构造体 - key
     *
     * @param algorithm 算法
     * @param key       密钥，为null时采用随机生成
     */
    public HmacUtil(String algorithm, byte[] key) {
        this(algorithm, key, null);
    }

    /**
     * HMAC工具非PBE算法简化构造体 - 随机key
     *
     * @param algorithm 算法
     */
    public HmacUtil(String algorithm) {
        // The cast picks the byte[] key overload; a plain null would match both the byte[] and the
        // String three-argument constructors and would not compile.
        this(algorithm, (byte[]) null, null);
    }

    /**
     * HMAC工具正式构造函数 - 密码
     *
     * @param algorithm 算法，PBE密码算法
     * @param password  密码
     * @param salt      盐，无则填null
     * @param iterationCount 迭代次数，为null时采用默认值
     */
    public HmacUtil(String algorithm, String password, byte[] salt, Integer iterationCount)
            throws InvalidKeySpecException, NoSuchAlgorithmException {
        this.algorithm = algorithm;
        this.password = password;

        // 以用户密码初始化
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());

        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBE");
        // The key holds only the password; salt and iteration count are applied later in encode
        // through PBEParameterSpec.
        this.secretKey = secretKeyFactory.generateSecret(pbeKeySpec);

        // Unlike the key constructors, this one creates the salt whatever the algorithm name, but
        // encode uses it only when the name contains PBE.
        if (salt == null) {
            // 生成默认16长度的盐
            SecureRandom secureRandom = new SecureRandom();
            this.salt = new byte[defaultSaltLength];
            secureRandom.nextBytes(this.salt);
        } else {
            this.salt = salt;
        }

        if (iterationCount == null) {
            this.iterationCount = defaultIterationCount;
        } else {
            this.iterationCount = iterationCount;
        }
    }

    /**
     * HMAC工具简化构造函数 - 密码
     *
     * @param algorithm 算法，PBE密码算法
     * @param password  密码
     * @param salt      盐，无则填null
     */
    public HmacUtil(String algorithm, String password, byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        this(algorithm, password, salt, null);
    }

    /**
     * HMAC工具简化构造函数 - 密码
     *
     * @param algorithm 算法，PBE密码算法
     * @param password  密码
     */
    public HmacUtil(String algorithm, String password)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        this(algorithm, password, null);
    }

    /**
     * HMAC加密
     *
     * @param data 明文
     * @return 加密数据
     * @throws InvalidKeyException HMAC加密异常
     */
    public byte[] encode(byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        Mac mac = Mac.getInstance(algorithm);

        // PBE算法需要盐和迭代次数参数
        if (algorithm.toUpperCase().contains("PBE")) {
            // salt is non-null here, because every constructor fills it for such names. With
            // defaults, that means 16 random bytes and 1000 iterations, and a verifier must reuse
            // both values.
            PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt, iterationCount);

            mac.init(secretKey, pbeParameterSpec);
        } else {
            // 密钥上自带算法信息
            mac.init(secretKey);
        }

        // Each call creates its own Mac, so no running state carries over between encode calls.
        mac.update(data);
        return mac.doFinal();
    }

    /**
     * HMAC加密
     *
     * @param plainText 明文
     * @return 加密数据
     * @throws InvalidKeyException HMAC加密异常
     */
    public byte[] encode(String plainText) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        return encode(plainText.getBytes());
    }

    /**
     * HMAC加密并转换Base64
     *
     * @param plainText 明文
     * @return 加密数据
     * @throws InvalidKeyException HMAC加密异常
     */
    public String encodeToBase64(String plainText) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        // Gives the same bytes as encode(plainText): default-charset text, then Base64.
        byte[] bytes = encode(plainText.getBytes());
        return Base64.getEncoder().encodeToString(bytes);
    }


    public byte[] getSecretKeyEncoded() {
        return secretKey.getEncoded();
    }

    public String getSecretKeyBase64() {
        return Base64.getEncoder().encodeToString(secretKey.getEncoded());
    }

    public byte[] getSalt() {
        return salt;
    }

    public String getSaltBase64() {
        // No salt exists for byte-key instances whose name lacks PBE, so null is returned instead
        // of encoding.
        if (salt != null) {
            return Base64.getEncoder().encodeToString(salt);
        }
        return null;
    }
}
