/*
 * Wraps the JDK AES cipher for string secrets. encrypt takes the platform-default bytes of a
 * string, zero-pads them to a 16-byte multiple, encrypts them in ECB mode without padding and
 * returns Base64Codec text. decrypt reverses that and strips trailing zeros with ArrayUtils.
 * decryptWithIv instead expects Base64 text whose first 16 bytes are a CBC IV, and it cuts the
 * plaintext at its first zero byte. encrypt and decryptWithIv catch cipher errors, print the stack
 * trace and return an empty string.
 */
package app.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Aes实用方法
 */
public final class AesCipher {
    /**
     * 密码解密（CBC模式）
     * <p>
     * 密文Base64解码后，前16字节作为解密的iv，
     * 16字节之后的数据为密文实际内容。
     * </p>
     *
     * @param key    密钥
     * @param cipher 密文
     * @return 明文
     */
    public static String decryptWithIv(String key, String cipher) {
        // The decoded array must be at least 16 bytes long. The slicing below runs outside the
        // try, so shorter or malformed input throws instead of returning an empty string.
        byte[] source = Base64Codec.decode(cipher);
        // 取出iv
        byte[] ivBytes = source;
        // 取出密文
        byte[] realBody = new byte[source.length - 16];
        System.arraycopy(source, 16, realBody, 0, source.length - 16);
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        try {
            Cipher cipher1 = Cipher.getInstance("AES/CBC/NOPADDING");
            // The IV spec reads only bytes 0 to 15 of the full decoded array, so no separate IV
            // copy is needed. Without padding, the body length must be a multiple of 16, or
            // doFinal throws and the method returns an empty string.
            cipher1.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(ivBytes, 0, 16));
            byte[] doFinal = cipher1.doFinal(realBody);

            // The plaintext ends at the first zero byte, which matches zero padding. For example,
            // 32 decrypted bytes whose byte 5 is zero give a 5-character string, and text holding
            // a real zero byte is cut there as well.
            int i;
            int len = doFinal.length;
            for (i = 0; i < doFinal.length; i++) {
                if (doFinal[i] == 0) {
                    len = i;
                    break;
                }
            }
            return new String(doFinal, 0, len);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 使用key加密原始字符串
     *
     * @param orgStr    原始字符串
     * @param secretKey 密钥
     * @return 密码字符串
     */
    public static String encrypt(String orgStr, byte[] secretKey) {
        byte[] content = orgStr.getBytes();
        try {
            // Zero-pads to the next multiple of 16 because NoPadding rejects partial blocks: 5
            // bytes become 16, 20 become 32, and 32 stay as they are.
            if (content.length % 16 != 0) {//补足16位的倍数
                int len = content.length / 16 + 1;
                byte[] bs = new byte[len * 16];
                for (int i = 0; i < len * 16; i++) {
                    if (i < content.length) {
                        bs[i] = content[i];
                    } else {
                        bs[i] = 0;
                    }
                }
                content = bs;
            }
            // The key array must be 16, 24 or 32 bytes long, or init throws and the method returns
            // an empty string.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec key = new SecretKeySpec(secretKey, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            content = cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
            // 加密失败时不返回明文
            return "";
        }
        return Base64Codec.encode(content);
    }

    /**
     * 使用secretKey解析密文
     *
     * @param crypt     密文
     * @param secretKey 密钥
     * @return 原始字符串
     */
    public static String decrypt(String crypt, byte[] secretKey) {
        if (crypt == "")
            return "";
        // Must mirror encrypt: the same key bytes, ECB without padding, then the trailing zero
        // padding removed.
        byte[] result = Base64Codec.decode(crypt);
        SecretKeySpec key = new SecretKeySpec(secretKey, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            result = cipher.doFinal(result);
            result = ArrayUtils.trimTrailingZeros(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null here can only come from the decoder, because doFinal and trimTrailingZeros always
        // return an array.
        if (result == null) {
            return "";
        }
        return new String(result);
    }

}
