/*
 * Computes a file's MD5 digest as a 32-character uppercase hex string, reading the file in
 * 1024-byte chunks so that large files need little memory.
 */
package com.briderio.container.encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {
    public static String getChecksum(String filePath) {
        String returnVal = "";
        try {
            InputStream   input   = new FileInputStream(filePath);
            byte[]        buffer  = new byte[1024];
            MessageDigest md5Hash = MessageDigest.getInstance("MD5");
            int           numRead = 0;
            while (numRead != -1) {
                numRead = input.read(buffer);
                if (numRead > 0)
                    md5Hash.update(buffer, 0, numRead);
            }
            input.close();

            byte [] md5Bytes = md5Hash.digest();
            for (int i=0; i < md5Bytes.length; i++) {
                // Adding 0x100 and dropping the first digit keeps leading zeros: 0x0a becomes
                // 0x10a, then "10a", then "0a".
                returnVal += Integer.toString( ( md5Bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
            }
        }
        catch(Throwable t) {t.printStackTrace();}
        return returnVal.toUpperCase();
    }

    public static String getChecksum(File file) throws IOException  {
        return getChecksum(file.getAbsolutePath());
    }
}
