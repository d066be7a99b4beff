/*
 * Checks ProcessUtil.parseNumber on the JVM alone. It strips a 0191001 prefix with a 99 tail, or a
 * bare 191001 prefix, and keeps exactly eight digits; when seven or nine digits remain, it returns
 * an empty string.
 */
package hr.galbelix.pssignature;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import hr.galbelix.pssignature.Classes.ProcessUtil;

public class ProcessUtilTest {

    @Test
    public void parseNumberCutsEitherPrefixAndWantsEightDigits() {
        assertEquals("12345678", ProcessUtil.parseNumber("0191001" + "12345678" + "99"));
        assertEquals("12345678", ProcessUtil.parseNumber("191001" + "12345678"));
        assertEquals("", ProcessUtil.parseNumber("0191001" + "1234567"));
        assertEquals("", ProcessUtil.parseNumber("191001" + "1234567"));
        assertEquals("87654321", ProcessUtil.parseNumber("87654321"));
        assertEquals("", ProcessUtil.parseNumber("1234567"));
        assertEquals("", ProcessUtil.parseNumber("123456789"));
    }
}
