package com.google.android.gms.common.util;

public final class HexDumpUtils {
    // Formats the bytes as hex lines of 16, each prefixed with its index.
    public static String dump(byte[] array, final int offset, final int length, final boolean flag) {
        // Returns null instead of an empty string when there is nothing to format or the bytes
        // from offset to offset + length do not lie inside the array.
        if (array == null || array.length == 0 || length <= 0 || offset < 0 || offset + length > array.length) {
            return null;
        }
        // Capacity is estimated from whole lines rounded up, so 20 bytes reserves two lines.
        final StringBuilder sb = new StringBuilder((length + 16 - 1) / 16 * 57);
        int i = 0;
        int column = 0;
        // Each pass writes exactly one byte. column tracks the position within the line from 0 to
        // 15.
        while (i < length) {
            if (column == 0) {
                // Four hex digits cover every index below 65536 (up to FFFF).
                if (length < 65536) {
                    // i counts from offset, not from the array start, so the first line always
                    // shows 0000.
                    sb.append(String.format("%04X:", i));
                }
                else {
                    sb.append(String.format("%08X:", i));
                }
            }
            else if (column == 8) {
                // Splits each line into two groups of eight bytes.
                sb.append(" -");
            }
            // & 0xFF stops sign extension, so byte -2 prints FE, not FFFFFFFE.
            sb.append(String.format(" %02X", array[offset + i] & 0xFF));
            // A shorter last line still ends with a newline.
            if (++column == 16 || i + 1 == length) {
                sb.append('\n');
                column = 0;
            }
            ++i;
        }
        return sb.toString();
    }
}
