// Stand-in for Getui GTC's CryptTools (com.getui.gtc.base.crypt): key making and ciphers via javax.crypto.
package com.getui.gtc.base.crypt;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class CryptTools {

    public static SecretKey generateKey(String algorithm, int keySize) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(algorithm);
        generator.init(keySize);
        return generator.generateKey();
    }

    /**
     * Parses a Base64 X.509 (SubjectPublicKeyInfo) public key.
     */
    public static PublicKey parsePublicKey(String algorithm, String base64Key) throws GeneralSecurityException {
        byte[] encoded = Base64.getMimeDecoder().decode(base64Key);
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
    }

    public static byte[] encrypt(String transformation, Key key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    public static byte[] encrypt(String transformation, Key key, AlgorithmParameterSpec params, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key, params);
        return cipher.doFinal(data);
    }
}
