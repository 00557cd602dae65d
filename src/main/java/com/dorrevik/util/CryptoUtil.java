/*
 * Decrypts Base64 AES/CBC text, taking the key and IV as the UTF-8 bytes of the given strings, and
 * returns the plaintext as UTF-8. Every failure is thrown to the caller.
 */
package com.dorrevik.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 解密工具，用于读取旧版本数据库里加密保存的密码
 */
public final class CryptoUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private CryptoUtil() {
    }

    /**
     * AES/CBC/PKCS5Padding 解密
     * @param cipherText Base64编码的密文
     * @param key 密钥（UTF-8，16/24/32字节）
     * @param iv 初始向量（UTF-8，16字节）
     * @return 明文
     * @throws Exception 密文、密钥或填充不正确时
     */
    public static String decrypt(String cipherText, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The byte length after UTF-8 encoding is what counts, not the number of characters. A
        // 16-character ASCII key gives 16 bytes, but non-ASCII characters take two or more bytes
        // each and can push the key off a valid AES length.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(UTF_8)));
        byte[] plain = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
        return new String(plain, UTF_8);
    }
}
