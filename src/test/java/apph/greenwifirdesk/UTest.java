/*
 * Pins the expected outputs of three static byte helpers on small fixed arrays, including the
 * empty cases.
 */
package apph.greenwifirdesk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UTest {
    @Test
    public void gathersBytesAndWritesHighNibbleFirst() {
        byte[] b = {1, 2, 3, 4, 5};
        assertArrayEquals(new byte[] {3, 4}, U.bsubstr(b, 2, 2));
        // An offset equal to the array length with count 0 is expected to give an empty array.
        assertArrayEquals(new byte[0], U.bsubstr(b, 5, 0));
        assertArrayEquals(new byte[] {1, 2, 3, 9}, U.byteConcat(new byte[] {1, 2, 3}, new byte[] {9}));
        assertArrayEquals(new byte[] {9}, U.byteConcat(new byte[0], new byte[] {9}));
        // Each byte is expected as two uppercase hex digits, the high nibble first, so 0x0F gives
        // 0F.
        assertEquals("A70F10", U.byteToHexStr(new byte[] {(byte) 0xA7, 0x0F, 0x10}));
        assertEquals("", U.byteToHexStr(new byte[0]));
    }
}
