/*
 * Checks the security utilities by round trips and known values. Digests and HMAC are compared
 * with fixed expected outputs. Ciphers built from another instance's key, IV, salt or iteration
 * count must decrypt that instance's data, while a wrong key must not give back the plain text.
 * RSA signs and verifies in both key directions, ECDSA verifies with the public key alone, and the
 * DH and ECDH parties derive identical keys.
 */
package io.github.alrimex.common.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.concurrent.Callable;

import javax.crypto.SecretKey;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

class SecurityTest {

    /** A wrong key either fails to decrypt or gives other bytes than the plain text. */
    private static void assertWrongKeyFails(String plainText, Callable<byte[]> decrypt) {
        // Passes either way when the key is wrong: a padding error is caught, and any decrypted
        // bytes must differ from the plain text.
        try {
            assertNotEquals(plainText, new String(decrypt.call()));
        } catch (Exception expected) {
            // bad padding: refused as it should be
        }
    }

    @Test
    void messageDigestGivesHexAndBase64() throws Exception {
        // Lowercase hex SHA-256 digest of "abc". The Base64 check turns the same digest back into
        // bytes, so both encodings must describe one value.
        String hex = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals(hex, MessageDigestUtil.encodeToHex("SHA-256", "abc"));
        assertEquals(Base64.getEncoder().encodeToString(HexUtil.hexToBytes(hex.toUpperCase())),
                     MessageDigestUtil.encodeToBase64("SHA-256", "abc"));
    }

    @Test
    void hmacWithKeyAndWithPassword() throws Exception {
        HmacUtil hmac = new HmacUtil("HmacSHA256", "Jefe".getBytes());
        // A fixed expected tag for the key "Jefe" and this message, compared as hex.
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                     HexUtil.bytesToHex(hmac.encode("what do ya want for nothing?")));

        HmacUtil a = new HmacUtil("PBEWithHmacSHA256", "secret");
        // b reuses a's salt with 1000 iterations and the same password, so its output can only
        // match a's if a also derived its key with 1000 iterations.
        HmacUtil b = new HmacUtil("PBEWithHmacSHA256", "secret", a.getSalt(), 1000);
        // c differs from b only in the password, which must change the output.
        HmacUtil c = new HmacUtil("PBEWithHmacSHA256", "other", a.getSalt(), 1000);
        assertEquals(a.encodeToBase64("text"), b.encodeToBase64("text"));
        assertNotEquals(a.encodeToBase64("text"), c.encodeToBase64("text"));
    }

    @Test
    void aesCbcAndEcbDecryptWithTheSameKey() throws Exception {
        AesUtil cbc = new AesUtil("AES/CBC/PKCS5Padding");
        String secret = cbc.encryptToBase64("plain text");
        // Rebuilt from cbc's raw key bytes and IV, so it must decrypt cbc's Base64 output.
        AesUtil cbc2 = new AesUtil("AES/CBC/PKCS5Padding", cbc.getSecretKey().getEncoded(), cbc.getIv());
        assertEquals("plain text", new String(cbc2.decryptBase64(secret)));
        // Gets null instead of cbc's key but the same IV, so decrypting cbc's data must not yield
        // the plain text.
        AesUtil other = new AesUtil("AES/CBC/PKCS5Padding", null, cbc.getIv());
        assertWrongKeyFails("plain text", () -> other.decryptBase64(secret));

        AesUtil ecb = new AesUtil("AES/ECB/PKCS5Padding");
        // ECB takes no IV; the key comes back through its Base64 form.
        AesUtil ecb2 = new AesUtil("AES/ECB/PKCS5Padding",
                                   Base64.getDecoder().decode(ecb.getSecretKeyBase64()), null);
        assertEquals("plain text", new String(ecb2.decrypt(ecb.encrypt("plain text"))));
    }

    @Test
    void desHexAndBase64() throws Exception {
        DesUtil des = new DesUtil("DES/CBC/PKCS5Padding");
        DesUtil des2 = new DesUtil("DES/CBC/PKCS5Padding", des.getSecretKey().getEncoded(), des.getIv());
        String hex = des.encryptToHex("plain text");
        assertTrue(hex.matches("[0-9a-f]+"));
        // encryptToHex gives lowercase digits, and decryptHex must also accept them in upper case.
        assertEquals("plain text", des2.decryptHex(hex.toUpperCase()));
        assertEquals("plain text", des2.decryptBase64(des.encryptToBase64("plain text")));
        DesUtil other = new DesUtil("DES/CBC/PKCS5Padding", null, des.getIv());
        // getBytes turns the String result into the byte[] that the Callable needs.
        assertWrongKeyFails("plain text", () -> other.decryptHex(hex).getBytes());
    }

    @Test
    void pbeWithSaltAndIv() throws Exception {
        PbeUtil md5Des = new PbeUtil("PBEWithMD5AndDES", "password");
        String secret = md5Des.encryptToBase64("plain text");
        // The salt and iteration count are enough to rebuild PBEWithMD5AndDES.
        PbeUtil md5Des2 = new PbeUtil("PBEWithMD5AndDES", "password", md5Des.getSalt(), md5Des.getIterationCount());
        assertEquals("plain text", md5Des2.decryptBase64ToString(secret));
        PbeUtil wrong = new PbeUtil("PBEWithMD5AndDES", "wrong", md5Des.getSalt(), 1000);
        assertWrongKeyFails("plain text", () -> wrong.decryptBase64(secret));

        String aesName = "PBEWithHmacSHA256AndAES_128";
        PbeUtil aes = new PbeUtil(aesName, "password");
        String aesSecret = aes.encryptToBase64("plain text");
        // The AES-based scheme also needs the IV from the encrypting instance.
        PbeUtil aes2 = new PbeUtil(aesName, "password", aes.getSalt(), aes.getIterationCount(), aes.getIv());
        assertEquals("plain text", aes2.decryptBase64ToString(aesSecret));
        PbeUtil aesWrong = new PbeUtil(aesName, "wrong", aes.getSalt(), aes.getIterationCount(), aes.getIv());
        assertWrongKeyFails("plain text", () -> aesWrong.decryptBase64(aesSecret));
    }

    @Test
    void rsaBothWaysSignAndKeysFromBase64() throws Exception {
        RsaUtil rsa = new RsaUtil("SHA256withRSA");
        assertEquals("plain text", rsa.decryptBase64ToStr(rsa.encryptToBase64("plain text")));
        // Encrypting with the private key and decrypting with the public key must also round-trip.
        byte[] byPrivate = rsa.encrypt("PRIVATE", "plain text".getBytes());
        assertEquals("plain text", new String(rsa.decrypt("PUBLIC", byPrivate)));
        // 200 characters of text must still survive the Base64 round trip.
        String longText = StringUtils.repeat("0123456789", 20);
        assertEquals(longText, rsa.decryptBase64ToStr(rsa.encryptToBase64(longText)));

        String sign = rsa.signToBase64("plain text");
        assertTrue(rsa.verify("plain text", sign));
        assertFalse(rsa.verify("plain text!", sign));

        // Keys loaded from Base64 must verify signatures and decrypt data from the original pair.
        RsaUtil copy = new RsaUtil("SHA256withRSA", rsa.getPublicKeyBase64(), rsa.getPrivateKeyBase64());
        assertTrue(copy.verify("plain text", sign));
        assertEquals("plain text", copy.decryptBase64ToStr(rsa.encryptToBase64("plain text")));
    }

    @Test
    void ecdsaVerifiesWithThePublicKeyAlone() throws Exception {
        EcdsaUtil signer = new EcdsaUtil("SHA256withECDSA");
        String sign = signer.signToBase64("plain text");
        // With no private key, this instance can only verify.
        EcdsaUtil verifier = new EcdsaUtil("SHA256withECDSA", signer.getPublicKeyBase64(), null);
        assertTrue(verifier.verify("plain text", sign));
        assertFalse(verifier.verify("other text", sign));
    }

    @Test
    void dhAndEcdhDeriveTheSameKey() throws Exception {
        DhUtil dhA = new DhUtil();
        // B is built from A's public key; A learns B's key afterwards through setPublicKeyOther,
        // and only then can both sides derive the shared key.
        DhUtil dhB = new DhUtil(dhA.getPublicKeyBase64());
        dhA.setPublicKeyOther(dhB.getPublicKeyBase64());
        SecretKey dhKey = dhA.generateSecretKey("AES");
        assertArrayEquals(dhKey.getEncoded(), dhB.generateSecretKey("AES").getEncoded());

        EcdhUtil ecA = new EcdhUtil();
        EcdhUtil ecB = new EcdhUtil(ecA.getPublicKeyBase64());
        ecA.setPublicKeyOther(ecB.getPublicKeyBase64());
        assertArrayEquals(ecA.generateSecretKey("AES").getEncoded(), ecB.generateSecretKey("AES").getEncoded());
    }
}
