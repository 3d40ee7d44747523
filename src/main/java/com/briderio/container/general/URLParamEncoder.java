package com.briderio.container.general;

import java.net.URLEncoder;

public class URLParamEncoder
{
    static public String encode(String input)
    {
        String returnable = "";
        try
        {
            // The first segment, or scheme and host of a URL ("http:", "", "host:port"), is kept
            // as is, all following path segments are encoded
            String[] r = input.split("/");
            // split() drops trailing empty segments, so a trailing '/' is lost.
            int i = 0;
            for (String a : r)
            {
                if (i == 0)
                {
                    returnable += a;
                }
                else if (i < 3 && r[0].endsWith(":"))
                {
                    returnable += "/" + a;
                }
                else
                {
                    // URLEncoder uses form encoding, turning spaces into '+'. A literal '+' is
                    // already %2B, so only spaces become %20: "a b/c d" gives "a b/c%20d".
                    returnable += "/" + URLEncoder.encode(a, "UTF-8").replace("+", "%20");
                }

                i++;
            }
        }
        catch (Exception ignored)
        {

        }

        // On failure, such as null input, this returns what was built so far, which is empty for
        // null.
        return returnable;
    }
}
