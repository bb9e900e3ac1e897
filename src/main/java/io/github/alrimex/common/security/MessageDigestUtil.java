package io.github.alrimex.common.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDigestUtil {
    private static final Logger logger = LoggerFactory.getLogger(MessageDigestUtil.class);

    // 工具类不提供公共构造函数
    private MessageDigestUtil() {}

    /**
     * 使用指定算法产生消息摘要
     *
     * @param algorithm 算法
     * @param data 原始数据
     * @return 结果数据
     * @throws NoSuchAlgorithmException 不支持算法时抛出异常
     */
    public static byte[] encode(String algorithm, byte[] data) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        messageDigest.update(data);
        return messageDigest.digest();
    }

    /**
     * 使用指定算法产生消息摘要
     *
     * @param algorithm 算法
     * @param plainText 原始数据文本
     * @return 结果数据
     * @throws NoSuchAlgorithmException 不支持算法时抛出异常
     */
    public static byte[] encode(String algorithm, String plainText) throws NoSuchAlgorithmException {
        return encode(algorithm,plainText.getBytes());
    }

    /**
     * 使用指定算法产生消息摘要并转换为Hex
     *
     * @param algorithm 算法
     * @param plainText 原始数据文本
     * @return 结果
     * @throws NoSuchAlgorithmException 不支持算法时抛出异常
     */
    public static String encodeToHex(String algorithm, String plainText) throws NoSuchAlgorithmException {
        byte[] result = encode(algorithm, plainText);
        return HexUtil.bytesToHex(result);
    }

    /**
     * 使用指定算法产生消息摘要并转换为Base64
     *
     * @param algorithm 算法
     * @param plainText 原始数据文本
     * @return 结果
     * @throws NoSuchAlgorithmException 不支持算法时抛出异常
     */
    public static String encodeToBase64(String algorithm, String plainText) throws NoSuchAlgorithmException {
        byte[] result = encode(algorithm, plainText);
        return Base64.getEncoder().encodeToString(result);
    }
}
