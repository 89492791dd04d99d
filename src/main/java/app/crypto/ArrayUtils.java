/*
 * Two static array helpers: one trims zero padding from decrypted bytes for AesCipher.decrypt, and
 * the other joins array elements into a delimited string.
 */
package app.crypto;

/**
 * 数组实用工具
 */
public final class ArrayUtils {

    /**
     * 去掉末尾补齐的0字节
     */
    public static byte[] trimTrailingZeros(byte[] orgByte) {
        byte[] trimedByte;
        // Scans from the end for the last zero byte that follows a nonzero byte and keeps
        // everything before it, so [1,0,0] gives [1] and [5,0,7] gives [5]. With no such pair, as
        // in [1,2,3] or [0,0], the same array object is returned.
        if (orgByte.length > 0) {
            int i;
            for (i = orgByte.length - 1; i >= 0; i--) {
                if (i == 0)
                    return orgByte;
                if ((orgByte[i] == 0) && orgByte[i - 1] != 0) {
                    break;
                }
            }
            trimedByte = new byte[i];
            System.arraycopy(orgByte, 0, trimedByte, 0, i);
            return trimedByte;
        } else {
            return new byte[0];
        }
    }

    /**
     * The separator goes only between elements, and null elements print as "null" through
     * String.valueOf. An empty array gives an empty string.
     */
    public static String join(Object[] objArray, String split) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < objArray.length; i++) {
            sb.append(String.valueOf(objArray[i]));
            if (i < objArray.length - 1) {
                sb.append(split);
            }
        }
        return sb.toString();
    }

}
