/*
 * Runs a two-party Diffie-Hellman key agreement and hashes the shared secret into a symmetric key.
 * The publishing side uses the no-argument constructor and later receives the peer key through
 * setPublicKeyOther. The receiving side passes the publisher's Base64 public key to the other
 * constructor, which reuses that key's DH parameters. Each side sends its getPublicKeyBase64 value
 * to the other. generateSecretKey then combines the local private key with the peer public key, so
 * it may run only after publicKeyOther is set.
 */
package io.github.alrimex.common.security;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DH密钥交换生成共同密钥:
 *  1.DH密钥交换作用：在不安全的网络中（如互联网），通信双方共同生成私密共同密钥
 *  2.双方各自生成自己的公钥与私钥（即：临时密钥对，与证书中的密钥对不是同一个）
 *  3.双方交换各自上一步生成的公钥，A-PubA B-PubB
 *  4.双方通过自己的私钥与对方的公钥生成密钥。假设A密钥k1 B密钥k2，则k1与k2是同一个密钥
 *  5.假设交换的密钥在通信过程中被中间人截获，但是中间人并没有双方的私钥故而不知道双方的共同密钥
 */
public class DhUtil {
    // DH 秘钥算法
    private static final String algorithm = "DH";
    // 本地（各自）公钥
    private PublicKey publicKey;
    // 本地（各自）私钥
    private PrivateKey privateKey;
    // 对方公钥
    private PublicKey publicKeyOther;

    /*
     * DH 构造函数：
     *  1.发布公钥的一方调用无参构造函数
     *  2.接收公钥的一方调用带对方公钥的构造函数
     */

    // 当前客户端为发布方（公钥提供方），生成DH密钥对
    public DhUtil() throws NoSuchAlgorithmException {
        // 密钥长度固定为2048
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
        // Only the publisher chooses this 2048-bit size; the receiver copies the group parameters
        // from the publisher's key.
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        publicKey = keyPair.getPublic();
        privateKey = keyPair.getPrivate();
    }

    // 当前客户端为接收方（公钥获取方），按对方公钥的DH参数生成密钥对
    public DhUtil(String publicKeyOtherBase64) throws NoSuchAlgorithmException,
                                                    InvalidKeySpecException,
                                                    InvalidAlgorithmParameterException {
        // 解析对方的公钥
        byte[] decode = Base64.getDecoder().decode(publicKeyOtherBase64);
        // X.509 encoding is what getPublicKeyBase64 produces on the other side.
        this.publicKeyOther = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(decode));

        // 获取到的公钥是一个PublicKey，向下转型为DHPublicKey后，通过getParams拿到构造密钥对的DH标准参数
        // 且实现类的类型为DHParameterSpec
        DHParameterSpec dhParameterSpec = ((DHPublicKey) this.publicKeyOther).getParams();

        // 使用从公钥解析出的DH标准参数进行初始化，生成与发布方参数相同的当前参与方密钥对
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
        // Both key pairs must share the same prime and generator, which is why the parameters come
        // from the peer key and not from a size.
        keyPairGenerator.initialize(dhParameterSpec);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        this.publicKey = keyPair.getPublic();
        this.privateKey = keyPair.getPrivate();
    }

    /**
     * DH 生成共同秘钥
     *
     * @param symmetricAlgorithm 加密密钥 算法
     */
    public SecretKey generateSecretKey(String symmetricAlgorithm)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // 需要本地私钥和对方公钥
        KeyAgreement keyAgreement = KeyAgreement.getInstance(algorithm);
        keyAgreement.init(privateKey);
        // true marks the last phase; with two parties, one doPhase is enough before
        // generateSecret.
        keyAgreement.doPhase(publicKeyOther, true);
        byte[] bytes = keyAgreement.generateSecret();

        // 对共同秘钥进行SHA-256哈希，得到固定长度的密钥
        byte[] encode = MessageDigestUtil.encode("SHA-256", bytes);

        // SHA-256 always yields 32 bytes, so "AES" gives a 256-bit key whatever the raw secret
        // length. The name only labels the key; both sides get identical bytes.
        return new SecretKeySpec(encode, symmetricAlgorithm);
    }


    public String getPublicKeyBase64() {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    /**
     * Called by the publishing side once the receiver replies; it must run before
     * generateSecretKey.
     */
    public void setPublicKeyOther(String publicKeyOtherBase64)
             throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] decode = Base64.getDecoder().decode(publicKeyOtherBase64);
        publicKeyOther = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(decode));
    }
}
