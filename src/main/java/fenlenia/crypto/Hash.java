package fenlenia.crypto;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * class for hashing
 */
public class Hash {

    /**
     * BigInteger with signum 1 reads the digest as unsigned, so the hex is never negative. The
     * format pads with leading zeros to the full width of the digest, two hex digits a byte.
     */
    public static String getHash(String text, String method, String text_encoding) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        // create MessageDigest from the instance
        MessageDigest md = MessageDigest.getInstance(method);

        // clear the message digest
        md.reset();

        // Hash the encoded bytes of the string
        byte[] buffer = md.digest(text.getBytes(text_encoding));

        // Convert into integer representation
        BigInteger bigInt = new BigInteger(1, buffer);

        // Return text representatino of hexadecimal digits
        return String.format("%1$0" + buffer.length * 2 + "x", bigInt);
    }

    public static String getMD5(String text, String text_encoding) throws UnsupportedEncodingException {
        try {
            return getHash(text, "MD5", text_encoding);
        }
        catch (NoSuchAlgorithmException e) {
            // Null only for an unavailable algorithm. An unsupported encoding still throws.
            return null;
        }
    }

    public static String SHA256(String text, String text_encoding) throws UnsupportedEncodingException {
        try {
            return getHash(text, "SHA-256", text_encoding);
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
    
    public static String getMD5UTF8(String text) 
    {		
        try
        {
            return getHash (text, "MD5", "UTF-8");
        }
        catch (Exception e)
        {
        	// Any failure, including a null text or a bad encoding, gives null instead of an
        	// exception.
        	return null;
        }
    }

    public static String getSHA256UTF8(String text) 
    {		
        try
        {
            return getHash (text, "SHA-256", "UTF-8");
        }
        catch (Exception e)
        {
        	return null;
        }
    }
}
