/*
 * Wraps the JDK's RSA support in static helpers that parse keys, encrypt, decrypt, sign and
 * verify. Keys arrive as Base64 text or raw bytes and become PublicKey or PrivateKey objects
 * through X.509 and PKCS#8 key specs. String and RsaKey overloads decode or unwrap their arguments
 * and then delegate to a few byte-level methods, each of which builds a fresh Cipher or Signature,
 * so no state is shared between calls. Most methods use PKCS#1 v1.5 padding; the ForRoot methods
 * use raw NoPadding, and their decrypt side reads a length prefix from the recovered block. Most
 * JDK failures are rethrown as OpenServiceException carrying OpenError.ERROR_DECRYPT, whatever the
 * operation was, and the two main methods are manual runs that chain these helpers on embedded key
 * material.
 */
package pax.util;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.jpos.iso.ISOUtil;

import pax.model.RsaKey;

import sand.actionhandler.open.OpenError;
import sand.actionhandler.open.OpenServiceException;

import tool.encrypt.RSAEncrypt;

public class RSA {
    /**
     * Shared by all static methods; most catch blocks log the exception here and also print its
     * stack trace before rethrowing.
     */
    static Logger logger = Logger.getLogger(RSA.class);
    /**
     * Algorithm name passed to KeyPairGenerator and KeyFactory, so every key this class builds or
     * parses must be an RSA key.
     */
    public static final String KEY_ALGORITHM = "RSA";
    /**
     * Digest-and-sign scheme used by both sign and verify; a signature made under one scheme fails
     * verification under another, so the two must stay equal.
     */
    public static final String SIGNATURE_ALGORITHM = "MD5withRSA";

    /**
     * Generates a new key pair whose modulus is length bits, for example 2048. initialize throws
     * an unchecked InvalidParameterException for a size the provider rejects, and that exception
     * is not wrapped. A missing RSA provider is reported as ERROR_DECRYPT, even though nothing is
     * being decrypted here.
     */
    public static KeyPair CreateKey(int length)  {
        KeyPairGenerator keyGen = null;
        try {
            keyGen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new OpenServiceException(OpenError.ERROR_DECRYPT);
        }
        keyGen.initialize(length);
        return keyGen.generateKeyPair();

    }
    /**
     * Expects Base64 text of a DER X.509 SubjectPublicKeyInfo. commons-codec's decodeBase64 skips
     * characters outside the Base64 alphabet, so line breaks inside the text are tolerated.
     */
    public static PublicKey Str2PublicKey(String publicKeyStr) {
        byte[] publicKeyBytes = Base64.decodeBase64(publicKeyStr);
        return Bytes2PublicKey(publicKeyBytes);
    }

    /**
     * KeyFactory parses the bytes as an X.509 public key. Malformed or non-RSA encodings raise
     * InvalidKeySpecException inside the try, which is logged and turned into
     * OpenServiceException, so callers never see a checked exception.
     */
    public static PublicKey Bytes2PublicKey(byte[] publicKey) {

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            logger.error("error:", e);
            e.printStackTrace();
            throw new OpenServiceException(OpenError.ERROR_DECRYPT);
        }

    }

    /**
     * Same parsing as Str2PrivateKey, but the checked NoSuchAlgorithmException and
     * InvalidKeySpecException reach the caller instead of being wrapped. A decoded length that
     * doesn't form valid PKCS#8 DER fails in generatePrivate.
     */
    public static PrivateKey Str2PKCS8PrivateKey(String privateKeyStr) throws NoSuchAlgorithmException, InvalidKeySpecException {

        byte[] privateKeyBytes = Base64.decodeBase64(privateKeyStr);
        // Prints the decoded length to stdout, which helps tell a truncated or wrongly encoded
        // string from a wrong key type.
        System.out.println("private key byte len " + privateKeyBytes.length);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PrivateKey keyPrivate = keyFactory.generatePrivate(keySpec);
        return keyPrivate;
    }


    /**
     * Wrapping variant of Str2PKCS8PrivateKey: the text is Base64-decoded and handed to
     * Bytes2PrivateKey, so parse failures arrive as OpenServiceException.
     */
    public static PrivateKey Str2PrivateKey(String privateKeyStr) {
        byte[] privateKeyBytes = Base64.decodeBase64(privateKeyStr);
        System.out.println("private key byte len " + privateKeyBytes.length);
        return Bytes2PrivateKey(privateKeyBytes);
    }


    /**
     * Expects an unencrypted PKCS#8 PrivateKeyInfo encoding. Raw PKCS#1 RSAPrivateKey bytes, or
     * bytes still wrapped by another encoding, fail in generatePrivate and end in
     * OpenServiceException.
     */
    public static PrivateKey Bytes2PrivateKey(byte[] privateKey){
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey);
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            return   keyFactory.generatePrivate(keySpec);
        } catch (Exception e) {
            logger.error("error:", e);
            e.printStackTrace();
            throw new OpenServiceException(OpenError.ERROR_DECRYPT);
        }

    }
    /**
     * Raw RSA with no padding: the input is treated as one big-endian number and must be
     * numerically smaller than the modulus, otherwise doFinal throws. The output is always one
     * modulus-sized block, for example 128 bytes for a 1024-bit key. Because no random padding is
     * added, the same input always gives the same output.
     */
    public static byte[] PublicEncryptForRoot(PublicKey publicKey, byte[] data) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            logger.error("error:", e);
            e.printStackTrace();
            throw new OpenServiceException(OpenError.ERROR_DECRYPT);
        }

    }

    /**
     * PKCS#1 v1.5 encryption: input may be at most the modulus size minus 11 bytes, for example
     * 117 bytes with a 1024-bit key or 245 with 2048. Longer data makes doFinal throw, which
     * becomes OpenServiceException. The padding holds random bytes, so encrypting the same data
     * twice gives different ciphertexts.
     */
    public static byte[] PublicEncrypt(PublicKey publicKey, byte[] data) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            logger.error("error:", e);
            e.printStackTrace();
            throw new OpenServiceException(OpenError.ERROR_DECRYPT);
        }
    }

    /**
     * The data string is not plain text: it is Base64-decoded first, and those bytes are
     * raw-encrypted with the RsaKey's public key. The ciphertext is then Base64-encoded again.
     */
    public static String publicEncryptAndBase64ForRoot(RsaKey rsakey, String data) {
        // Decodes the input once just to print its byte length; the decode is repeated in the
        // return line.
        System.out.println(Base64.decodeBase64(data).length);

        return Base64.encodeBase64String(PublicEncryptForRoot(rsakey.getPub(), Base64.decodeBase64(data)));
    }

    /**
     * Like the ForRoot variant, but uses PKCS#1 padding. Input "AAEC", for example, decodes to the
     * three bytes 0x00 0x01 0x02 before encryption.
     */
    public static String publicEncryptAndBase64(RsaKey rsakey, String data) {
        System.out.println(Base64.decodeBase64(data).length);
        return Base64.encodeBase64String(PublicEncrypt(rsakey.getPub(), Base64.decodeBase64(data)));
    }
    /**
     * Encrypts three times: twice for the printed length and hex, and once for the returned value.
     * With NoPadding all three results are identical, so the printed hex matches the returned
     * ciphertext.
     */
    public static String publicEncryptAndBase64ForRoot(RsaKey rsakey, byte[] dataBytes) {
        System.out.println("pub is "+rsakey.getPub());
        System.out.println(dataBytes.length+"   "+PublicEncryptForRoot(rsakey.getPub(), dataBytes).length);
        System.out.println("hex is "+ ISOUtil.hexString(PublicEncryptForRoot(rsakey.getPub(), dataBytes)));
        return Base64.encodeBase64String(PublicEncryptForRoot(rsakey.getPub(), dataBytes));
    }
    /**
     * Also encrypts three times. PKCS#1 padding is randomized, so the hex printed here differs
     * from the Base64 value returned, although all of them decrypt to the same data.
     */
    public static String publicEncryptAndBase64(RsaKey rsakey, byte[] dataBytes) {
        System.out.println("pub is "+rsakey.getPub());
        System.out.println(dataBytes.length+"   "+PublicEncrypt(rsakey.getPub(), dataBytes).length);
        System.out.println("hex is "+ISOUtil.hexString(PublicEncrypt(rsakey.getPub(), dataBytes)));
        return Base64.encodeBase64String(PublicEncrypt(rsakey.getPub(), dataBytes));
    }
    /**
     * Thin RsaKey adapter around PublicEncrypt; RsaKey must already hold a public key, set for
     * example through setPub.
     */
    public static byte[] publicEncrypt(RsaKey rsakey, byte[] dataBytes) {
        return PublicEncrypt(rsakey.getPub(), dataBytes);
    }

    /**
     * Resolves to the PrivateKey overload below; the call is not recursive because getPri returns
     * a PrivateKey.
     */
    public static byte[] privateEncrypt(RsaKey rsakey, byte[] dataBytes) {
        return privateEncrypt(rsakey.getPri(), dataBytes);
    }

    /**
     * Reverses privateEncrypt: the public key opens a block that the matching private key produced
     * with PKCS#1 padding. The input must be exactly one modulus-sized block, and bad padding or a
     * wrong key raises an exception that becomes OpenServiceException.
     */
    public static byte[] publicDecrypt(PublicKey publicKey, byte[] dataBytes) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            return cipher.doFinal(dataBytes);
        } catch (Exception e) {
            logger.error("error:", e);
            e.printStackTrace();
            throw new OpenServiceException(OpenError.ERROR_DECRYPT);
        }

    }

    /**
     * The string is Base64 ciphertext, for example the output of privateEncryptAndBase64.
     */
    public static byte[] publicDecrypt(PublicKey publicKey, String base64Str) {
        return publicDecrypt(publicKey, Base64.decodeBase64(base64Str));
    }


    /**
     * Encrypting with the private key under PKCS#1 gives a block that only publicDecrypt with the
     * matching public key can read. The data length limit is the same as in PublicEncrypt: modulus
     * bytes minus 11.
     */
    public static byte[] privateEncrypt(PrivateKey privateKey, byte[] data) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            logger.error("error:", e);
            e.printStackTrace();
            throw new OpenServiceException(OpenError.ERROR_DECRYPT);
        }
    }

    /**
     * Text is encoded as UTF-8 before encryption, so a multi-byte character uses more of the
     * modulus-minus-11 budget. For example, ten ASCII digits take 10 bytes.
     */
    public static byte[] privateEncrypt(PrivateKey privateKey, String dataStr) {
        try {
            return privateEncrypt(privateKey, dataStr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new OpenServiceException(OpenError.ERROR_DECRYPT);
        }
    }

    /**
     * Base64 output of the UTF-8 string path, suitable for publicDecrypt's String overload.
     */
    public static String privateEncryptAndBase64(PrivateKey privateKey, String dataStr) {
        return Base64.encodeBase64String(privateEncrypt(privateKey, dataStr));
    }

    public static byte[] privateDecrypt(PrivateKey privateKey, byte[] data) {
        try {
            // Logs the full ciphertext as hex on stdout before every decryption.
            System.out.println("data is   "+ISOUtil.hexString(data));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            // Succeeds only when the data is exactly one block that the matching public key
            // produced with PKCS#1 padding. A wrong key or corrupted data fails the padding check,
            // which surfaces as OpenServiceException.
            return cipher.doFinal(data);

        } catch (Exception e) {

            e.printStackTrace();
            logger.error("", e);
            throw new OpenServiceException(OpenError.ERROR_DECRYPT);

        }
    }


    /**
     * Counterpart of PublicEncryptForRoot. The decrypted block carries a one-byte length followed
     * by the payload, and only the payload is returned.
     */
    public static byte[] privateDecryptForRoot(PrivateKey privateKey, byte[] data) {

        try {
            // Logs the ciphertext length; anything other than the modulus size fails in doFinal.
            System.out.println("data len "+data.length);
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");

            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[]  dest=cipher.doFinal(data);
            // first byte of the decrypted block holds the payload length
            int len = dest[0];
            byte[] dest2 = new byte[len];
            // Skips the length byte at index 0. With a block starting 0x03 0x41 0x42 0x43, for
            // example, the result is the three bytes 0x41 0x42 0x43, and everything after them is
            // ignored.
            System.arraycopy(dest, 1, dest2,0, dest2.length);
            return  dest2;
        } catch (Exception e) {

            e.printStackTrace();
            logger.error("", e);
            throw new OpenServiceException(OpenError.ERROR_DECRYPT);

        }
    }

    /**
     * The string is Base64 PKCS#1 ciphertext; the plaintext bytes are returned unchanged.
     */
    public static byte[] privateDecrypt(PrivateKey privateKey, String base64Str) {
        return privateDecrypt(privateKey, Base64.decodeBase64(base64Str));
    }

    /**
     * Base64 goes in and Base64 comes out, so binary plaintext such as key material can travel as
     * text.
     */
    public static String privateDecryptAndBase64(PrivateKey privateKey, String base64Str) {
        return Base64.encodeBase64String(privateDecrypt(privateKey, Base64.decodeBase64(base64Str)));
    }

    /**
     * Raw-mode variant: the length-prefixed payload from privateDecryptForRoot is returned as
     * Base64.
     */
    public static String privateDecryptAndBase64forRoot(PrivateKey privateKey, String base64Str) {
        return Base64.encodeBase64String(privateDecryptForRoot(privateKey, Base64.decodeBase64(base64Str)));
    }

    /**
     * Builds the String with the platform default charset. privateEncrypt(PrivateKey, String) uses
     * UTF-8, so non-ASCII text only round-trips when the default charset is also UTF-8.
     */
    public static String privateDecrypt2Str(PrivateKey privateKey, String base64Str) {
        return new String(privateDecrypt(privateKey, Base64.decodeBase64(base64Str)));
    }

    /**
     * The key bytes must be PKCS#8 and are parsed again on every call.
     */
    public static byte[] privateDecrypt(byte[] privateKeyBytes, byte[] data) {
        PrivateKey privateKey = Bytes2PrivateKey(privateKeyBytes);
        return privateDecrypt(privateKey,data);
    }


    /**
     * Hashes the data with MD5 and signs the digest with the private key. The signature length
     * equals the modulus size, for example 256 bytes for a 2048-bit key.
     */
    public static byte[] sign(byte[] data, PrivateKey privateKey) {
        Signature signature = null;
        try {
            signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(privateKey);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {

            logger.error("error:", e);
            e.printStackTrace();
            throw new OpenServiceException(OpenError.ERROR_DECRYPT);
        }


    }

    /**
     * Parses PKCS#8 key bytes on every call before signing.
     */
    public static byte[] sign(byte[] data, byte[] privatekeyBytes) {
        PrivateKey privateKey = Bytes2PrivateKey(privatekeyBytes);
        return sign(data,privateKey);
    }

    /**
     * Returns false when the signature doesn't match the data. Errors raised by the provider, such
     * as a key of the wrong type, are rethrown as OpenServiceException instead of returning false.
     */
    public static boolean verify(byte[] data, PublicKey publicKey, byte[] sign) {
        Signature signature = null;
        try {
            signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(publicKey);
            signature.update(data);
            return signature.verify(sign);
        } catch (Exception e) {
            logger.error("error:", e);
            e.printStackTrace();
            throw new OpenServiceException(OpenError.ERROR_DECRYPT);
        }


    }

    /**
     * Public key bytes must be X.509 encoded; a parse failure throws before verification runs.
     */
    public static boolean verify(byte[] data, byte[] publickeyBytes, byte[] sign) {
        PublicKey publicKey = Bytes2PublicKey(publickeyBytes);
        return verify(data, publicKey, sign);
    }

    /**
     * 获得公钥信息
     *
     * @param key 密钥
     */
    public static void printPublicKeyInfo(PublicKey key) {
        // The cast throws ClassCastException for a public key that is not RSA. The bit lengths
        // printed are, for example, 1024 for the modulus and 17 for the common exponent 65537.
        RSAPublicKey rsaPublicKey = (RSAPublicKey) key;
        System.out.println("Modulus.length=" + rsaPublicKey.getModulus().bitLength());
        System.out.println("Modulus=" + rsaPublicKey.getModulus().toString());
        System.out.println("PublicExponent.length=" + rsaPublicKey.getPublicExponent().bitLength());
        System.out.println("PublicExponent=" + rsaPublicKey.getPublicExponent().toString());
    }

    /**
     * 获得私钥信息
     *
     * @param key 密钥
     */
    public static void printPrivateKeyInfo(PrivateKey key) {
        // Also needs an RSA key; the exponent printed is the one returned by getPrivateExponent.
        RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) key;
        System.out.println("RSAPrivateKey:");
        System.out.println("Modulus.length=" + rsaPrivateKey.getModulus().bitLength());
        System.out.println("Modulus=" + rsaPrivateKey.getModulus().toString());
        System.out.println("PublicExponent.length=" + rsaPrivateKey.getPrivateExponent().bitLength());
        System.out.println("PublicExponent=" + rsaPrivateKey.getPrivateExponent().toString());
    }

    public static void main(String[] args) throws Exception {


        // Base64 text that is decoded and passed through BytesEncrypt.decode before loadPriKey
        // receives it.
        String server_pri_key = "AdILipWLoOK5rem1t2TBIhWEpO69me+4HODonmCL8uCJt8AwbrwU+5UU+A/XXAhFeHXL4/1BAZ1SENo3JDF+lkssSKFW8tiolflYDO+x2JPkFt6M6tKlmD3ryOqJdVtS2XVWVj462MKq6ZjQf6eToKo5MU0y8RsTmJjM06kMSOH8zwIYDeUsJS7CvkKyGI8iGwu1mJKGNNE2SQCsJWOI0a0GC9ndToThl6HjlCFjliqUdLhLK44hOT3M4pYu8w/G7iiVMXNq2KVprhxbI2Q8uZTMu1yGc5fRCikiAboj6Ut0sCkBF+BOZAnGbkzU9aWTr3jJzYbAACJmSsFih3j5cTGdGoXMqX3mlG/7SbKkEQR0zhgGLlNJ6aZ9YtgiWSYtkgca2riJZ6idCITgx1aUmKOVRWmn+M2qtx99CMw7P0+gLP4s/b1RdWMjnCGKohpGroR7FzcjB9j9w6Uolp4vAMZQ/Y4IAvxMsMy7zFHRv4gjfeDYgCABhGGTfmcoJCmbuIxYMPE7CZqsjU8zqziILarUniAsubaM1yb+VAo+JQOWq9gUcRRU6fsoJ6PNeqxztilLGauzrrwc656TK69KlncNm+WZuZPgKsEwP3VVtJHSV+rjBoaDzpYGFmqdrv1Kz/j/924p4MQDnRLVk40EIzC7jI4xz8brm6K/XOZroLgoHYbcq+g1ntXotSyJ6Cn5FTaA5aIJ4RRHGXxflq0sYdYxXHkXysGYdgk7+ps3a90Vk0ef7kv++IcrlOHDWnsnQQuQ4XrTlEQ5NGT8NTftbaDNWV8bkqft4vHCtS8TN4VUQ44TZfMpZ58l47eFJ2AzPmo90DAhqPINI4Tg";
        RsaKey rsakey = new RsaKey();
        rsakey.loadPriKey(BytesEncrypt.decode(Base64.decodeBase64(server_pri_key)));
        String server_pub1 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCfFCmZO5gU6+f595dDSB/Jr3/ajTi/utP2Mamk4EPeYzogGhvQpg05cXFsnjwEXzAtLN9hbQgJ47naeZfaxNywQSAjZXpYwkUbOki5g66ycvSvHHdzckaz7QN8f+2kiAeopuxmUf0S2ijAn51XABRkrFTU3otOsuxqRiPknF4/2QIDAQAB";
        String client_pri1 = "MIICeQIBADANBgkqhkiG9w0BAQEFAASCAmMwggJfAgFIBvVUKEbBHoHAGl5GH0zcjuahyXP5IUaRgCrZS0bQYN5S3nbwuB5tJkJJXae0D8bJ6hHZM3oveZJ8QaX0Xl9utBpBiwrSzdk29o+qRqE3F6xf3cUpuwHBIwcSA+HYHj52T8+QuK6v2XekuaBnBTd2MueMcBIsA2L8qqu4Fnfe3BcPuAgmDgBWUIOYhVIWmPeiEz4jTrH5j6B34cbeedLJLhI64WW5nzoe9Co2DNZrKabyID6puNVZSuuOW707odrjM7l1xlxQggoksjtseF+ipNGSfOlxNtC5HBYO9n1zSqBpnMQpq+dDZnD7LaPOA06em3RdjmkPJA2+9fEw2SZtalHAr635rbTLbQrM4OhBKTI3qacoGrs+cBk0EPalnYPRy5Q8JPAvOI+t7gJgMbk0SaWqTh2XP0DY44ZeCn6cb8Es1I7MVCUztpKtYp656eW0GwMO8pgMe97H2dURvt3nSPCtroLAASETAa7HE39oRyCcY9pJxh5rcyKfA9mdFQh7/NIXifaiRMggu1TBQWr6DvgYmvUAQR9p4/5xJ2/TEJm4D6HIguiBX+rGzxLq2Qft8rNP3wPKCtpLQAXzIEmCK0z12/PK/KX+ZyQ8ouHBo0ypw53DzqzHGXWAZaJ/B1u3l5/wTa7bQm4GBp1UWug3ptvoFpzW38/c6mRhyD+nm0SGuiwvH07/V4ytN1Son387DfAfGg0q5g9MGlDFeYrWzyUTpYV2OnQiVoBMXI60/hpqPA6iNGc4lTzm4HBGyR2vq2cYFn3P/qHYkaLwP2TefDiz6dv5QpfUL06XWC==";
        String s = "C8C3xMXX8z+zmtlQ849OOZk0JakelCHhV/KqJecvainRAfSFQR6Sqe212SfD53IMEEOJid9N5RaIEJhpEm8fx2s0zbRigKtZSmg7j44tZx1IWhyzF6nlug/PHbuTmhUM2/vVFMoSNwdOBgXuRJmgrK6lat3j5LDGplgLeJnTNys=";
        // Generates and prints a fresh key pair through RSAEncrypt, independent of the keys used
        // for the round trip below.
        RSAEncrypt rsaept = new RSAEncrypt();
        rsaept.genKeyPair();
        String prikey = rsaept.getPrivateKeyEncodeString();
        String pubkey = rsaept.getPublicKeyEncodeString();
        System.out.println("prikey :" + prikey);
        System.out.println("pubkey :" + pubkey);
        String prik = "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgIOSvINBASsrjXsG2Z59XHHmO2GEKW1hW5oEFWeeTTzYrLosk5Au325k4knImbZBrfagMvQbzKLNgPl8iiBrOO32dxmRWzh2mvp6ZJXDP1HQm8Qb7AGLuseDWGoraq6jOderWo95Xr9BjmgnT94F4p5FtkvgU6TwN3Q0PZhi2TOnvTJ1FnFJbJTINIWaICsvYsizle+lN2X+u9aUfUUOUd1/Ew1rkPhTE9qgqdSi43dXi2kQ9DquLIMZKUMszppZOHJIH4tb1oK8b5d/rH0l/ApOPVy7qoLkGi/wB8VFOMUjOEQslirGCpl7MDG6H/Sz/Oc2r99J7Mhec4ps2TapJw7pjW8GldU+Snm3JSpaBEAWIMddh2fCDZix00PLrGxnUL8rdjnmtIcqPpqR3tJ1BFgGurhnw/bkjNVccsDk71aqgWJKeWkm2drIQRNVsB3EQTITOWgFZ8S3syhw/dUZbqNUWwTibQovJACWe6c92EaqZnoCkcEPlZEFTAzczstBlNbwOvKBeYD23YzWbMGGbHgQSekStVkYs02eI/nm2prLQoCKU+kuG+jK1anR6p8m6KRko1gO83mWbSkVykFd+JfwiGIsNWWGZ4c3jqCGHNrUY1SrQMMLfCZdytGsHOSBArwhSt/B975E3wpJjN4iqG0n8hgZsvG+RzZPSBem8+/4EOalP5xhKBfEFjrlIhntLCHomKYsfa0CoSv66QhGzAF2KLCEcN84CrlbtMMQFomfo2a03znbwHqFzYhImveps3A7X5t58rZkuutkNFqZjgdqU3H1uvAi5Cu";
        // Parses client_pri1 and prints its byte length; a malformed key ends main here with
        // OpenServiceException.
        Str2PrivateKey(client_pri1);
        String pub = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCC8KJBpC9jt/SwBLg9Qh0EdJwNrRQyXLxjcgJF\n8oG+Fp/N/Y9bXQrMBg427qA8S2qVjDKWbuqrk5BC+fJHKll8XPcKI+yjCAAvBAadhb+iSFsXp2T2\nXqL3NWynJ3VMNOGGuQ776W0/OTvM/E8LLclOCrUOFukRJp9yRqsgCNT7wQIDAQAB";
        pub = "CNIhFtK6i+u3DqoOfe+Nge61pJUWb6GmYxq+bhiRLH+6caEaT9Ud8MY/SZWqQiPScbKt2jZ0eUqK\nK9VejCvAzHmm0YXbVVHqT3iNHgPcvnTO8JVWnELEGfKIsjONHgeM0HW/MgqWVhzHHEBe2EJqfgo9\nhFzqEYZjKWafIGbu9UMA0JrUFotGRsxvRCGvaZrelqDR7tvJBeP3eUQwU3Cpi+OqiQ==";
        // The public key comes from server_pub1, while the private key came from loadPriKey.
        // Encryption and decryption below therefore use different sources.
        PublicKey publicKey = Str2PublicKey(server_pub1);
        rsakey.setPub(publicKey);

        String en = "1afdafafafadfadfafdadfafadfadfadfasdf9999999999999999999999999";
        // getBytes uses the default charset, and the byte[] overload skips Base64 decoding. The 62
        // ASCII characters stay within the 117-byte limit of a 1024-bit key, and the output
        // changes on every run because of random padding.
        String een=publicEncryptAndBase64(rsakey,en.getBytes());
        System.out.println(een);

        // Decrypts the embedded ciphertext s with the private key loaded above and prints it as
        // text in the default charset.
        String ds=new String(privateDecrypt(rsakey.getPri(),s));

        System.out.println("sn " +ds);
    }


    public static void main2(String[] args) throws Exception {


        String str = "0820003069";
        // Makes a 2048-bit pair; with keys of that size PKCS#1 encryption accepts at most 245
        // bytes of data.
        KeyPair keyPair =CreateKey(2048);

        String prikeyStr = "MIIEvwIBADANBgkqhkiG9w0BAQEFAASCBKkwggSlAgEAAoIBAQCN5xIszADzkbypLi96iQ95vxw6CezIIW53tR5RDSLCJkjeejkzH/mbO6BQ7CtQOKLjfnbPo5f2/9O90xNsmgQTjv89mXl7Qr9twKC/qV3lkAn/bs+D7pC7A8+2OY6ZZQ6461IvW0ep69UwkdQy4dzkZGN6+pDUmc6xdYCuYCOv75rzV3vzOzmYWOtSrWIjUbONAVe3Uk49quLghZmNi+DTl1twP8Rp5Y2LORYPCf389RbLjwh6M+jROsyjC9BFCWANsdEnTI1ePAwApAlHW/GZ+bhvDJ0rY/M6RertBRVzxlmDFr7bDiFZJ9wWsaJZ6ye/k0BhX4ejLIyUWG1FOVmpToCSEFRBosBQJAhJW5CQalkNssXGKXDOIZkBJ+/a58p3ptCVtOX63H5MGJFBdfKTNaZWl68FlSZ7+0OjGYDNQkooTOnPm/tFjvTjMBb3QjJj+xY65TbFJlqKoAAMcL+e0pyapSdSvHdBBXNniyLT+hwgSzbzGinmb1dYofiyVKsEIYNYpPRkct/PZajRiF/IERuOIZEGNOb+0fjdIK8VWIW7YcH2gns6Fubo7hp/ogBoQpPuxBueyQEsxKJwyjTeJaanCImHPpUhfh/UJTNWHSQcNaDnucvuVdneLSEjrLGjUc2jDfPMgY2Pu8UMtyMzJN5EZI+1sfEKO9uJVF7HECtSWMYGeKxKm1IZpZJS0M0Y6kMCiFneFtgUJ61I2JWbNA1Hrwk1dqziY9sS3q1B3W7V574nqNxjOZ9s6AbfUmbV5FjJQDt+jnFEZEZ0okQL7CroCNtNAKv2vbaAr4I/p0MaZ4KK2mIKKD9KvKxDBBMXcwNSVHFI+PkUtaiGv46HjYc2ud13uQxmCXVI82sOvXICcuNvAsxkb5GuT1kMcgFzgzgDnKd2D8ly1XSHfe6aS1CzoqYisG3GWWEhcpsC6cmtCOpMaxKuyDMOFKnfcuPmATZQvElWQDVcj3Xq+2Cn1Kd6LY3gqXYjX+9st95caXzbzc0IzKLFjmR/kh+VZYURtkuwx60QN4i5ICqfLRqHGgtPhQREpcU73YmKYT2YHupQIk6UaLFNGFizgfsyIWztHpUH+N5ij+I6Y1MsH2WaJh+V/ZfTgoB7a0ttvyeFndysY8OrdtRz22adn+v64ALrUNJxWu0ydR7+c7UxQWvtllVFl0Y7b/3V8bhCC/Ggy66YX3bY3miSEDPHJi/4Cd++JMvjdAuNiUOieySsafI6sRGyvA1XgMRyohE2cB7E/dakC01oru/+LJ4bUK5196dnHDBvFdKtimjk2C22SiIs8luQD/C5myIl1+/zZsuuhMAg5roA7/BaMXpu5TlLRv0/GtrCBfj6YILV1VBUgMOQ+EZQhD7BEfxZKwDX3GUdAIj5C4pScK4oOLHGjYIuPl7hth/dkCM9Ht8XUGGtXIZQvd/VBuBOGwS+SwS2s83l+i1N1WnTq0rhP0apNXXFXGGuGoU+LZdOBDq45CiHrHAc0VjWEvxcrmzSXz+GELRl6bP0gsc9r9Mnn50MjbDyrZadt2NGeZeAfVZpaKQcrjuqkbhnu188X2k5hKf1ev==";

        String pubkeyStr ="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjecSLMwA85G8qS4veokPeb8cOgnsyCFOeHj9ljU0VVWnsMrL8iP64GNUkOA8gDS0KHnpRbun/f+yde5ip5LFTHH+uKAJPVctIZjWf5Etn7hX/23vg+81/R9fuS0/FVUNfOvT8DeX4ufT556jceLHbVwkOPqDg4cdHIWQYFkUKu/WpQunbD6nCzUY2LkQrwJEGCg6t0HvebXE8qUpAIPjCYtK5B/CW/FvDiEE0x5/fNgrBsX3+j/qUy68mkdmAVUWUYsCZhjtaGDog6Q6kRvyRfq68gTepAPyey8WnkSg3bHrxkmtq2HiRDdMTaXUw+Mbv4/TXl+37gknBQldllDJnwIDAQAB";
        String clientpub = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkYuXNKQal29O5jOvbnf3P13JSNfLyXDtPUMRL tKNW8xd0aYttsNztm7AhEmh3Aqwku5PD0F0xEmb7AaZP3mzmDS7Cqqy85BIfptwgFeAdCwMam0oG HI4uD6uoIbr8oy7/R2uh8bH8H1KbrUTN0iTwV3l4K569RIX2RNLPVI+WowIDAQAB";



        PublicKey publicKey = Str2PublicKey(pubkeyStr);
        // Each key string goes through the wrapping parsers, so a bad encoding stops main2 with
        // OpenServiceException.
        PrivateKey privateKey =Str2PrivateKey(prikeyStr);

        String pubhexstr = "ba9f3571970f168fc712803a58cd2310643d07f062001e2605a8ccec0948200da4a50a4e316ab95c1e62495dd3168f1913da1e9b15bf224a8ba28284cf2f397eab708e91bdc7e2a0134b804fc7897184a4562bc7440e17a06923101eb64865b5d50aa07f3d03aef1974a981c2a4dfaa1373ed8eeb35da034a6de4de6e189abd3";

        String prihexstr = "ba9f3571970f168fc712803a58cd2310643d07f062001e2605a8ccec0948200da4a50a4e316ab95c1e62495dd3168f1913da1e9b15bf224a8ba28284cf2f397eab708e91bdc7e2a0134b804fc7897184a4562bc7440e17a06923101eb64865b5d50aa07f3d03aef1974a981c2a4dfaa1373ed8eeb35da034a6de4de6e189abd34b69989c1d31d0a92b05b3e1600f0d334b7e4a1dfe4c13e2c378b1ce53f5dc560709563fc0c262c2f1d83fd375407174edcbbf8065ea45be1fecfc97146dfdea1c0aac7c20f3f7badfdd1b785c69fa9fb7a5c6019c4b37a09820300cfd971ae80be8b9cf5cbdd2c47e6c43671b5f36056a30b7fa929a7af1748c64c4f8c5a8b9e70b34f14bacb8b893bd4a0dbe768e25439030e503c58f22ebe82cd2ec945d7eb092e9b841c2e9d58e96c9839a1911b379af03c55d4b4ae68fa571b78292225fcec7a7744b52a72560c20a7936a10b6527f055280092947590a209c9612afe6e6d69f11ac41a774f5037d33df3734b4f1e9a74607a79b64567c67182c4db330d9ce79c75be19b77d0a4043b95fbeadbc1acd229774df46dcc56ef079f1d6b443e470712f03e1f5e1652b7c00d6b6edb18012de31bbb0f555ecf9c36787d1ec6b31141c3fb2fd0c25080126413ce11e7644f37b12c28807ea9b888a301cfafa66b55b76d976801d9f5a97d57097cedeaa09c67926c90b086312cd7bf5a0c9b225d3e8b47ca0c12e185489eb1b925997bac4d5f1cdf6cbdb84ea8615ea79280514cd3871a4be30509d9bcfa462a89da5185646303460a43f9a76560590de9b9c41";

        // ISOUtil.hex2byte turns each pair of hex digits into one byte.
        byte [] x1 = ISOUtil.hex2byte(pubhexstr);

        byte [] x2 = ISOUtil.hex2byte(prihexstr);


        // Prints modulus and exponent details for the public key parsed from pubkeyStr.
        printPublicKeyInfo(publicKey);


        RsaKey rsakey = new RsaKey();
        rsakey.setPub(publicKey);


        new RSA();
        System.out.println("私钥信息:" + privateKey.toString());
        System.out.println("私钥信息,encode64:\n" + Base64.encodeBase64String(privateKey.getEncoded()));
        System.out.println("公钥信息:" + publicKey.toString());
        System.out.println("公钥信息,encode64:\n" + Base64.encodeBase64String(publicKey.getEncoded()));
        System.out.println("加密前原文:" + str);
        // The String overload Base64-decodes str first: its ten characters give 7 bytes, and those
        // 7 bytes are what get encrypted.
        String database64Str = publicEncryptAndBase64(rsakey, str);


        System.out.println("公钥加密,base64,后数据:\n" + database64Str);

        // The String overload of privateDecrypt Base64-decodes database64Str and decrypts it; the
        // recovered bytes are printed as text.
        System.out.println("私钥解密,后:" + new String(privateDecrypt(privateKey, database64Str)));

        // Goes through the UTF-8 path, so the ten digits are encrypted as 10 bytes.
        byte[] data1 = privateEncrypt(privateKey, str);
        // Printing a byte array shows its type and identity hash, not its contents.
        System.out.println("私钥加密后数据" + data1.toString());
        // Opens data1 with the public key, recovering the UTF-8 bytes of str.
        System.out.println("公钥解密后:" + new String(publicDecrypt(publicKey, data1)));
        String base64pri = privateEncryptAndBase64(privateKey, str);
        System.out.println("私钥加密,base64后数据:\n" + base64pri);

        // The String overload Base64-decodes base64pri before the public-key decryption.
        System.out.println("公钥解密base64str数据:" + new String(publicDecrypt(publicKey, base64pri)));
        // Signs the ciphertext bytes data1 rather than str, so verification must also be given
        // data1.
        byte[] sign = sign(data1, privateKey);
        System.out.println("签名:" + sign.toString());
        System.out.println("校验数字签名" + verify(data1, publicKey, sign));
    }
}
