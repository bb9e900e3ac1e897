/*
 * Converts between byte arrays and hex text, using two characters for each byte.
 */
package io.github.alrimex.common.security;

/**
 * 字节数组与十六进制字符串互转
 */
public class HexUtil {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    // 工具类不提供公共构造函数
    private HexUtil() {}

    /**
     * 字节数组转换为小写十六进制字符串，每个字节两位
     *
     * @param bytes 字节数组
     * @return 十六进制字符串
     */
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // For byte 0xab, held as -85, >> 4 sign-extends to -6 and & 0x0f turns that into 10,
            // giving 'a'; the low nibble gives 'b'.
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * 十六进制字符串（大小写均可）转换为字节数组
     *
     * @param hex 十六进制字符串
     * @return 字节数组
     */
    public static byte[] hexToBytes(String hex) {
        // An odd length floors here, so a trailing single character is never read.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
