/*
 * Implements Base64 with the A-Z, a-z, 0-9, + and / alphabet and = padding, using two lookup
 * tables built at class load. encode maps each 3-byte group to 4 characters and puts a newline
 * between every 19 groups (76 characters), never at the end. decode skips whitespace and rebuilds
 * bytes 4 characters at a time. It returns null for rejected input instead of throwing.
 */
package app.crypto;

/**
 * Base 64编码
 */
public final class Base64Codec {

    /**
     * Indexed by char code, with -1 marking characters outside the alphabet. isBase64Char rejects
     * chars at 255 or above before any lookup.
     */
    private static final byte[] decodeTable;
    private static final char[] encodeTable;

    static {
        decodeTable = new byte[255];
        encodeTable = new char[64];

        for (int i = 0; i < 255; i++)
            decodeTable[i] = -1;

        // These ranges and the two single entries make this table the inverse of encodeTable, e.g.
        // decodeTable['a'] is 26 and encodeTable[26] is 'a'.
        for (int i = 90; i >= 65; i--)
            decodeTable[i] = (byte) (i - 65);

        for (int i = 122; i >= 97; i--)
            decodeTable[i] = (byte) (i - 97 + 26);

        for (int i = 57; i >= 48; i--)
            decodeTable[i] = (byte) (i - 48 + 26 + 26);

        decodeTable[43] = 62;
        decodeTable[47] = 63;

        for (int i = 0; i <= 25; i++)
            encodeTable[i] = (char) ('A' + i);

        for (int i = 26, j = 0; i <= 51; i++, j++)
            encodeTable[i] = (char) ('a' + j);

        for (int i = 52, j = 0; i <= 61; i++, j++)
            encodeTable[i] = (char) ('0' + j);

        encodeTable[62] = '+';
        encodeTable[63] = '/';

    }

    private static boolean isPadChar(char c) {
        return c == '=';
    }

    private static boolean isBase64Char(char c) {
        // The length check comes first, so a char beyond the table never indexes out of range.
        return c < decodeTable.length && decodeTable[c] != -1;
    }

    /**
     * base64编码
     *
     * @param input 需要编码的bytes
     * @return 编码后的字符串
     */
    public static String encode(byte[] input) {
        if (input == null)
            return null;
        // An empty array gives an empty string, just as null gives null.
        if (input.length * 8 == 0)
            return "";
        // byte24len holds the leftover bits (0, 8 or 16) and byte24segNum the full 3-byte groups.
        // For example, 59 bytes give 19 full groups, 16 leftover bits and 20 output groups.
        int byte24len = (input.length * 8) % 24;
        int byte24segNum = (input.length * 8) / 24;
        int groupNum = byte24len != 0 ? byte24segNum + 1 : byte24segNum;
        // There is one output line per 19 groups, with a newline only between lines. So 59 bytes
        // need 2 lines and a buffer of 20*4+1 = 81 chars, while 57 bytes (19 groups) need 76 chars
        // and no newline.
        int extralineNum = (groupNum - 1) / 19 + 1;
        int caridsBufLen = groupNum * 4 + extralineNum - 1;
        char caridsBuf[] = new char[caridsBufLen];
        int oldBufPos = 0;
        int newBufPos = 0;
        // 已编码的完整3字节组数
        int doneGroupNum = 0;

        // Every line but the last is filled with exactly 19 full groups. Only the final group can
        // be partial, so these reads never run past the input.
        for (int i = 0; i < extralineNum - 1; i++) {
            for (int j = 0; j < 19; j++) {
                byte sign1 = input[oldBufPos++];
                byte sign2 = input[oldBufPos++];
                byte sign3 = input[oldBufPos++];
                byte sign4 = (byte) (sign2 & 15);
                byte sign5 = (byte) (sign1 & 3);
                // Shifting a negative byte sign-extends, so the XOR clears the copied sign bits
                // and leaves the unsigned top 6 bits; 0xFF gives 63. The same step yields 4 bits
                // in h2 and 2 bits in h3.
                byte h1 = (sign1 & 0xffffff80) == 0 ? (byte) (sign1 >> 2)
                        : (byte) (sign1 >> 2 ^ 192);
                byte h2 = (sign2 & 0xffffff80) == 0 ? (byte) (sign2 >> 4)
                        : (byte) (sign2 >> 4 ^ 240);
                byte h3 = (sign3 & 0xffffff80) == 0 ? (byte) (sign3 >> 6)
                        : (byte) (sign3 >> 6 ^ 252);
                caridsBuf[newBufPos++] = encodeTable[h1];
                caridsBuf[newBufPos++] = encodeTable[h2 | sign5 << 4];
                caridsBuf[newBufPos++] = encodeTable[h3 | sign4 << 2];
                caridsBuf[newBufPos++] = encodeTable[sign3 & 63];
                doneGroupNum++;
            }

            caridsBuf[newBufPos++] = '\n';
        }

        // The remaining full groups go on the last line, with no trailing newline. doneGroupNum
        // carries over from the line loop.
        for (; doneGroupNum < byte24segNum; doneGroupNum++) {
            byte sign1 = input[oldBufPos++];
            byte sign2 = input[oldBufPos++];
            byte sign3 = input[oldBufPos++];
            byte sign4 = (byte) (sign2 & 15);
            byte sign5 = (byte) (sign1 & 3);
            byte h1 = (sign1 & 0xffffff80) == 0 ? (byte) (sign1 >> 2)
                    : (byte) (sign1 >> 2 ^ 192);
            byte h2 = (sign2 & 0xffffff80) == 0 ? (byte) (sign2 >> 4)
                    : (byte) (sign2 >> 4 ^ 240);
            byte h3 = (sign3 & 0xffffff80) == 0 ? (byte) (sign3 >> 6)
                    : (byte) (sign3 >> 6 ^ 252);
            // The group's 24 bits split into four 6-bit indexes. For the bytes 77, 97, 110 this
            // gives 19, 22, 5 and 46, which is "TWFu".
            caridsBuf[newBufPos++] = encodeTable[h1];
            caridsBuf[newBufPos++] = encodeTable[h2 | sign5 << 4];
            caridsBuf[newBufPos++] = encodeTable[h3 | sign4 << 2];
            caridsBuf[newBufPos++] = encodeTable[sign3 & 63];
        }

        // One leftover byte yields two characters plus two pad characters, and two leftover bytes
        // yield three characters plus one. The single byte 77 encodes as "TQ==".
        if (byte24len == 8) {
            byte sign1 = input[oldBufPos++];
            byte sign5 = (byte) (sign1 & 3);
            byte h1 = (sign1 & 0xffffff80) == 0 ? (byte) (sign1 >> 2)
                    : (byte) (sign1 >> 2 ^ 192);
            caridsBuf[newBufPos++] = encodeTable[h1];
            caridsBuf[newBufPos++] = encodeTable[sign5 << 4];
            caridsBuf[newBufPos++] = 61;
            caridsBuf[newBufPos++] = 61;
        } else if (byte24len == 16) {
            byte sign1 = input[oldBufPos++];
            byte sign2 = input[oldBufPos++];
            byte sign4 = (byte) (sign2 & 15);
            byte sign5 = (byte) (sign1 & 3);
            byte h1 = (sign1 & 0xffffff80) == 0 ? (byte) (sign1 >> 2)
                    : (byte) (sign1 >> 2 ^ 192);
            byte h2 = (sign2 & 0xffffff80) == 0 ? (byte) (sign2 >> 4)
                    : (byte) (sign2 >> 4 ^ 240);
            caridsBuf[newBufPos++] = encodeTable[h1];
            caridsBuf[newBufPos++] = encodeTable[h2 | sign5 << 4];
            caridsBuf[newBufPos++] = encodeTable[sign4 << 2];
            caridsBuf[newBufPos++] = 61;
        }
        return new String(caridsBuf);
    }

    /**
     * base64解码
     *
     * @param caridInput 需要解码的字符串Chars
     * @return 解码后的byte数组
     */
    public static byte[] decode(String caridInput) {
        if (caridInput == null)
            return null;
        // Whitespace (CR, LF, tab, space) is squeezed out in place. chs and caridsBuf are the same
        // array, so only the first orgBufLen chars are meaningful afterwards.
        char[] caridsBuf = caridInput.toCharArray();
        int orgBufLen = 0;
        if (caridsBuf == null)
            orgBufLen = 0;
        else {

            char[] chs = caridsBuf;
            int len = chs.length;
            for (int i = 0; i < len; i++) {
                char ch = chs[i];
                boolean isP = false;
                if (ch == '\r' || ch == '\n' || ch == '\t' || ch == ' ')
                    isP = true;
                if (!isP)
                    caridsBuf[orgBufLen++] = chs[i];
            }
        }
        // After stripping, the length must be a multiple of 4, or null is returned. Empty or
        // all-whitespace input gives an empty array.
        if (orgBufLen % 4 != 0)
            return null;
        int groupNum = orgBufLen / 4;
        if (groupNum == 0)
            return new byte[0];
        byte toRet[] = new byte[groupNum * 3];
        int oldBufPos = 0;
        int newBufPos = 0;

        // Every group but the last must be four alphabet characters, so padding anywhere before
        // the final group returns null.
        for (int i = 0; i < groupNum - 1; i++) {
            char caridFragment1 = caridsBuf[oldBufPos++];
            if (!isBase64Char(caridFragment1))
                return null;
            char caridFragment2 = caridsBuf[oldBufPos++];
            if (!isBase64Char(caridFragment2))
                return null;
            char caridFragment3 = caridsBuf[oldBufPos++];
            if (!isBase64Char(caridFragment3))
                return null;
            char caridFragment4 = caridsBuf[oldBufPos++];
            if (!isBase64Char(caridFragment4))
                return null;
            byte byteFragment1 = decodeTable[caridFragment1];
            byte byteFragment2 = decodeTable[caridFragment2];
            byte byteFragment3 = decodeTable[caridFragment3];
            byte byteFragment4 = decodeTable[caridFragment4];
            // Rebuilds 3 bytes from four 6-bit values. Each value is at most 63, so byteFragment2
            // >> 4 keeps only its top 2 bits, and the byte casts drop bits shifted past 8.
            toRet[newBufPos++] = (byte) (byteFragment1 << 2 | byteFragment2 >> 4);
            toRet[newBufPos++] = (byte) ((byteFragment2 & 15) << 4 | byteFragment3 >> 2 & 15);
            toRet[newBufPos++] = (byte) (byteFragment3 << 6 | byteFragment4);
        }

        char caridFragment1 = caridsBuf[oldBufPos++];
        if (!isBase64Char(caridFragment1))
            return null;
        char caridFragment2 = caridsBuf[oldBufPos++];
        if (!isBase64Char(caridFragment2))
            return null;
        // The first two characters of the last group must be data. The third and fourth decide
        // whether the group yields 1, 2 or 3 bytes.
        byte byteFragment1 = decodeTable[caridFragment1];
        byte byteFragment2 = decodeTable[caridFragment2];
        // 复用变量读取最后一组的第3、4个字符（可能是填充符）
        caridFragment1 = caridsBuf[oldBufPos++];
        caridFragment2 = caridsBuf[oldBufPos++];
        if (!isBase64Char(caridFragment1) || !isBase64Char(caridFragment2)) {
            // "==" means one byte, and the low 4 bits of the second character must be zero or null
            // is returned. "TQ==" gives 19 and 16, and (19 << 2) | (16 >> 4) = 77.
            if (isPadChar(caridFragment1) && isPadChar(caridFragment2)) {
                if ((byteFragment2 & 15) != 0)
                    return null;
                byte orgByte[] = new byte[(groupNum - 1) * 3 + 1];
                System.arraycopy(toRet, 0, orgByte, 0, (groupNum - 1) * 3);
                orgByte[newBufPos] = (byte) (byteFragment1 << 2 | byteFragment2 >> 4);
                return orgByte;
            }
            // "x=" means two bytes, and the low 2 bits of the third character must be zero. Any
            // other mix, such as "=x", returns null.
            if (!isPadChar(caridFragment1) && isPadChar(caridFragment2)) {
                byte byteFragment3 = decodeTable[caridFragment1];
                if ((byteFragment3 & 3) != 0)
                    return null;
                byte orgByte[] = new byte[(groupNum - 1) * 3 + 2];
                System.arraycopy(toRet, 0, orgByte, 0, (groupNum - 1) * 3);
                orgByte[newBufPos++] = (byte) (byteFragment1 << 2 | byteFragment2 >> 4);
                orgByte[newBufPos] = (byte) ((byteFragment2 & 15) << 4 | byteFragment3 >> 2 & 15);
                return orgByte;
            } else {
                return null;
            }
        }
        // No padding means a full final group, so it fills the last 3 bytes of toRet, which was
        // already sized for them.
        byte byteFragment3 = decodeTable[caridFragment1];
        byte byteFragment4 = decodeTable[caridFragment2];
        toRet[newBufPos++] = (byte) (byteFragment1 << 2 | byteFragment2 >> 4);
        toRet[newBufPos++] = (byte) ((byteFragment2 & 15) << 4 | byteFragment3 >> 2 & 15);
        toRet[newBufPos++] = (byte) (byteFragment4 | byteFragment3 << 6);
        return toRet;
    }

}
