/*
 * Encrypts text with AES in CBC mode with PKCS5 padding and a fixed IV, and returns the ciphertext
 * passed through Base64.encode. getKey turns any key string into a 16-byte key, and getCmd
 * encrypts the given text under a fixed password.
 */
package com.zalletia.helper;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESPlus {
    public static String encrypt(String key, String content) throws Exception {
        SecretKeySpec secKey = getKey(key);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");// 创建密码器
        IvParameterSpec iv = new IvParameterSpec("0102030405060708".getBytes());//使用CBC模式，需要一个向量iv
        cipher.init(Cipher.ENCRYPT_MODE, secKey, iv);
        // Both the content here and the key in getKey become bytes through the platform default
        // charset.
        byte[] result = cipher.doFinal(content.getBytes());
        return Base64.encode(result);
    }

    private static SecretKeySpec getKey(String strKey) throws Exception {
        byte[] arrBTmp = strKey.getBytes();
        byte[] arrB = new byte[16]; // 创建一个空的16位字节数组（默认值为0）
        // Copies at most 16 bytes: a 9-byte key fills bytes 0 to 8 and leaves 9 to 15 zero, and a
        // longer key keeps only its first 16, so the key is always 128-bit.
        for (int i = 0; i < arrBTmp.length && i < arrB.length; i++) {
            arrB[i] = arrBTmp[i];
        }
        return new SecretKeySpec(arrB, "AES");
    }

    public static String getCmd(String ip) throws Exception {
        String pwd = "515516520";
        return encrypt(pwd, ip);
    }

    public static void main(String[] args) throws Exception {
        String pwd = "515516520";
        String content = "http://baidu.com";

        String encrypted = AESPlus.encrypt(pwd, content);
        System.out.println("密文：" + encrypted);
    }
}
