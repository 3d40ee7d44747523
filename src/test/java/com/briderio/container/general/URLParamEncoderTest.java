/*
 * Checks that encode keeps the scheme, host, port and doubled slash, encodes a space as %20 and a
 * plus as %2B in the path, and encodes a relative path the same way.
 */
package com.briderio.container.general;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class URLParamEncoderTest {

    @Test
    public void keepsSchemeAndHostWithPortAndEncodesThePath() {
        assertEquals("http://127.0.0.1:8080/live//files/a%20b/c%2Bd.js",
                URLParamEncoder.encode("http://127.0.0.1:8080/live//files/a b/c+d.js"));
        assertEquals("files/a%20b", URLParamEncoder.encode("files/a b"));
    }
}
