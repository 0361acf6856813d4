import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class CommandClient
{

    public static int responseStatus = 0;

    private static String commandTag = "NEW";
    private static String sessionId, clientId, version, serverUrl, header;
    private static boolean useGet = true;

    public static void configure(String s, String s1, String s2, String s3)
    {
        sessionId = s;
        clientId = s1;
        version = s2;
        serverUrl = s3;
        header = (new StringBuffer()).append(sessionId).append("%09").append(clientId).append("%09").append(version).toString();
    }

    public static String[] sendCommand(short word0, String s)
    {
        // The text is wrapped in a new buffer because buildCommand inserts the command prefix,
        // header and tag in front of it.
        return splitLines(buildCommand(word0, new StringBuffer(s)));
    }

    public static String[] sendCommandDefault(short word0)
    {
        return splitLines(buildCommand((short) 0x101, null));
    }

    // The high byte selects the command letter, the low byte gives two decimal digits.
    private static StringBuffer buildCommand(short word0, StringBuffer stringbuffer)
    {
        boolean flag = true;
        if (stringbuffer == null)
        {
            flag = false;
            // A null buffer means a header-only request, so no "%0A" line break is added in front
            // of the body.
            stringbuffer = new StringBuffer(17 + header.length());
        }
        char c = (char) (word0 >> 8);
        if (word0 >> 8 == 1)
        {
            c = 'u';
        }
        if (word0 >> 8 == 2)
        {
            c = 'm';
        }
        if (word0 >> 8 == 3)
        {
            c = 's';
        }
        // c1 is the ones digit and c2 the tens digit of the low byte. A low byte above 99 loses
        // its hundreds digit, so 0x17B (123) gives "u23".
        char c1 = (char) ((word0 & 0xff) % 10);
        char c2 = (char) (((word0 & 0xff) - c1) / 10 % 10);
        char c3 = (char) (c2 + '0');
        char c4 = (char) (c1 + '0');
        if (flag)
        {
            stringbuffer.insert(0, "%0A");
        }
        stringbuffer.insert(0, header);
        stringbuffer.insert(0, "%0A");
        if (commandTag != null)
        {
            stringbuffer.insert(0, commandTag);
            stringbuffer.insert(0, "%09");
        }
        // Encoding runs before the letter, digits and "command=" are added, so the '=' and the
        // command code go out unescaped.
        encodeChars(stringbuffer);
        stringbuffer.insert(0, c4);
        stringbuffer.insert(0, c3);
        stringbuffer.insert(0, c);
        stringbuffer.insert(0, "command=");
        stringbuffer = postRequest(stringbuffer);
        decodeChars(stringbuffer);
        return stringbuffer;
    }

    // Replaces every character other than letters, digits, '-' and '%' with
    // '_', the digit count, the nibbles as letters 'a'..'p' and a closing '-'.
    private static void encodeChars(StringBuffer stringbuffer)
    {
        int i;
        int j = stringbuffer.length();
        do
        {
            i = -1;
            for (int k = 0; k < j; k++)
            {
                char c = stringbuffer.charAt(k);
                boolean flag = true;
                if (c >= 'A' && c <= 'Z')
                {
                    flag = false;
                }
                if (c >= 'a' && c <= 'z')
                {
                    flag = false;
                }
                if (c >= '0' && c <= '9')
                {
                    flag = false;
                }
                if (c == '-')
                {
                    flag = false;
                }
                if (c == '%')
                {
                    flag = false;
                }
                if (flag)
                {
                    i = k;
                }
            }
            if (i >= 0)
            {
                StringBuffer stringbuffer1 = new StringBuffer();
                char c1 = stringbuffer.charAt(i);
                // The digit count is 2 up to 0x7F, 4 up to 0x7FFF and 8 above. decodeChars accepts
                // only these three counts.
                int l = 2;
                if (c1 >= 0 && c1 <= '\u7FFF')
                {
                    if (c1 > '\177')
                    {
                        l = 4;
                    }
                } else
                {
                    l = 8;
                }
                stringbuffer1.insert(0, '-');
                for (int i1 = 0; i1 < l; i1++)
                {
                    stringbuffer1.insert(0, (char) (c1 % 16 + 97));
                    c1 /= 16;
                }

                stringbuffer1.insert(0, (char) (l + 48));
                stringbuffer1.insert(0, '_');
                stringbuffer.deleteCharAt(i);
                stringbuffer.insert(i, stringbuffer1.toString());
                // only the part before the replaced character is scanned again
                j = i;
            }
        } while (i >= 0);
    }

    // Reverses encodeChars, starting from the last escape sequence.
    private static void decodeChars(StringBuffer stringbuffer)
    {
        int i;
        do
        {
            i = -1;
            try
            {
                for (int j = 0; j < stringbuffer.length(); j++)
                {
                    if (stringbuffer.charAt(j) == '_')
                    {
                        // A '_' at the very end throws here. The exception ends the scan, so
                        // escapes after that point are not found in this pass.
                        int i1 = stringbuffer.charAt(j + 1) - 48;
                        if (i1 == 2 || i1 == 4 || i1 == 8)
                        {
                            i = j;
                        }
                    }
                }

            } catch (Exception _ex) { }
            try
            {
                if (i >= 0)
                {
                    int k = stringbuffer.charAt(i + 1) - 48;
                    if (k == 2 || k == 4 || k == 8)
                    {
                        int l = 0;
                        for (int j1 = 0; j1 < k; j1++)
                        {
                            int k1 = stringbuffer.charAt(i + 2 + j1);
                            // Each digit letter adds one nibble. 'a' gives 0, and the '& 0xf'
                            // keeps any other character within 0..15.
                            l = l << 4 | k1 - 97 & 0xf;
                        }

                        // This removes the '_', the count, the k digits and the closing '-', which
                        // is k+3 characters in all.
                        for (int l1 = 0; l1 < k + 3; l1++)
                        {
                            stringbuffer.deleteCharAt(i);
                        }

                        stringbuffer.insert(i, (char) l);
                    }
                }
            } catch (Exception _ex)
            {
                // A truncated escape stops all further decoding and leaves the rest of the text as
                // it is.
                i = -1;
            }
        } while (i >= 0);
    }

    private static StringBuffer postRequest(StringBuffer stringbuffer)
    {
        if (useGet)
        {
            return getRequest(stringbuffer);
        }
        HttpConnection httpconnection = null;
        java.io.InputStream inputstream = null;
        java.io.OutputStream outputstream = null;
        StringBuffer stringbuffer1 = new StringBuffer();
        // responseStatus is 0 before the request, 512 once any byte has been read, and 256 if
        // anything threw. An error after a partial read still ends at 256 and returns the partial
        // text.
        responseStatus = 0;
        try
        {
            httpconnection = (HttpConnection) Connector.open(serverUrl, 3);
            httpconnection.setRequestMethod("POST");
            httpconnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
            httpconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            outputstream = httpconnection.openOutputStream();
            outputstream.write(stringbuffer.toString().getBytes());
            inputstream = httpconnection.openDataInputStream();
            int i;
            while ((i = inputstream.read()) != -1)
            {
                // Each byte becomes one char, so multi-byte characters are not combined here.
                // Escaped text from decodeChars is not affected.
                stringbuffer1.append((char) i);
                responseStatus = 512;
            }
        } catch (Throwable throwable)
        {
            responseStatus = 256;
        }
        try
        {
            if (inputstream != null)
            {
                inputstream.close();
            }
        } catch (Throwable _ex) { }
        try
        {
            if (outputstream != null)
            {
                outputstream.close();
            }
        } catch (Throwable _ex) { }
        try
        {
            if (httpconnection != null)
            {
                httpconnection.close();
            }
        } catch (Throwable _ex) { }
        return stringbuffer1;
    }

    private static StringBuffer getRequest(StringBuffer stringbuffer)
    {
        responseStatus = 0;
        StringBuffer stringbuffer1 = new StringBuffer();
        java.io.InputStream inputstream = null;
        javax.microedition.io.InputConnection inputconnection = null;
        try
        {
            // The request is sent as the query string of serverUrl, and trim removes surrounding
            // whitespace from the whole URL.
            stringbuffer.insert(0, '?');
            stringbuffer.insert(0, serverUrl);
            inputconnection = (javax.microedition.io.InputConnection) Connector.open(stringbuffer.toString().trim(), 1, true);
            inputstream = inputconnection.openInputStream();
            int i;
            while ((i = inputstream.read()) != -1)
            {
                stringbuffer1.append((char) i);
                responseStatus = 512;
            }
        } catch (Throwable throwable)
        {
            responseStatus = 256;
        }
        try
        {
            if (inputstream != null)
            {
                inputstream.close();
            }
        } catch (Throwable _ex) { }
        try
        {
            if (inputconnection != null)
            {
                inputconnection.close();
            }
        } catch (Throwable _ex) { }
        return stringbuffer1;
    }

    private static String[] splitLines(StringBuffer stringbuffer)
    {
        // An empty response, including any failed request, gives null rather than an empty array.
        if (stringbuffer.length() == 0)
        {
            return null;
        }
        String s = "\n";
        String s1 = stringbuffer.toString();
        StringBuffer stringbuffer1 = new StringBuffer();
        Vector vector = new Vector();
        char ac[] = s1.toCharArray();
        for (int i = 0; i < ac.length; i++)
        {
            if (s.indexOf(ac[i]) != -1)
            {
                // Consecutive newlines produce no empty entries, so the array holds only non-empty
                // lines.
                if (stringbuffer1.length() > 0)
                {
                    vector.addElement(stringbuffer1.toString());
                    stringbuffer1.setLength(0);
                }
            } else
            {
                stringbuffer1.append(ac[i]);
            }
        }

        if (stringbuffer1.length() > 0)
        {
            vector.addElement(stringbuffer1.toString());
        }
        String as[] = new String[vector.size()];
        for (int j = 0; j < as.length; j++)
        {
            as[j] = (String) vector.elementAt(j);
        }

        return as;
    }
}
