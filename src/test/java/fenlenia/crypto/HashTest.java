/*
 * Checks Hash's MD5 and SHA-256 helpers. Results must be lowercase hex of the full digest length
 * (32 and 64 characters), and the named charset decides which bytes are hashed. An unknown charset
 * name throws UnsupportedEncodingException, and the UTF-8 helpers give null for null text.
 */
package fenlenia.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.UnsupportedEncodingException;

import org.junit.Test;

public class HashTest
{
    @Test
    public void digestsAreFullWidthHexOfTheGivenEncoding() throws Exception
    {
        assertEquals("021a146729811957047e2d365509aae6", Hash.getMD5UTF8("text221"));
        assertEquals("09847b55bcc41b5503ed367d9836d9147dc3f1a33e1d99d74ef8edf934ec9ee2", Hash.getSHA256UTF8("text221"));
        assertEquals("09847b55bcc41b5503ed367d9836d9147dc3f1a33e1d99d74ef8edf934ec9ee2", Hash.SHA256("text221", "UTF-8"));
        // Under ISO-8859-1 this character is a single byte, so the expected digest shows that the
        // encoding argument is used.
        assertEquals("3406877694691ddd1dfb0aca54681407", Hash.getMD5("\u00e9", "ISO-8859-1"));
    }

    @Test
    public void failuresThrowOrGiveNullAsWritten()
    {
        assertThrows(UnsupportedEncodingException.class, () -> Hash.getMD5("text", "no-such-encoding"));
        assertThrows(UnsupportedEncodingException.class, () -> Hash.SHA256("text", "no-such-encoding"));
        assertNull(Hash.getMD5UTF8(null));
        assertNull(Hash.getSHA256UTF8(null));
    }
}
