/*
 * Sends coded text commands to an HTTP server and returns the reply as its non-empty lines.
 * configure must run first, because it stores the server URL and the "%09"-joined header that
 * every request carries. sendCommand and sendCommandDefault go through buildCommand, which lays
 * out the request and escapes it with encodeChars. It then sends the request through postRequest
 * (or getRequest when useGet is set) and unescapes the reply with decodeChars. splitLines then
 * breaks the reply at '\n'. All state is static and shared by every caller, including
 * responseStatus, which each request resets.
 */
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class CommandClient
{

    /**
     * Set to 0 when a request starts and to 512 once any reply byte arrives. Any Throwable sets it
     * to 256, even after bytes were read.
     */
    public static int responseStatus = 0;

    /**
     * When non-null, this is placed first, behind "%09", ahead of the header.
     */
    private static String commandTag = "NEW";
    private static String sessionId, clientId, version, serverUrl, header;
    /**
     * While true, postRequest hands every request to getRequest, which sends it as a URL query.
     */
    private static boolean useGet = true;

    public static void configure(String session, String client, String clientVersion, String url)
    {
        sessionId = session;
        clientId = client;
        version = clientVersion;
        serverUrl = url;
        // Holds only '%', digits and whatever the three values contain, so encodeChars leaves the
        // "%09" separators intact.
        header = (new StringBuffer()).append(sessionId).append("%09").append(clientId).append("%09").append(version).toString();
    }

    public static String[] sendCommand(short code, String text)
    {
        // A non-null buffer makes buildCommand put "%0A" between the header and this text.
        return splitLines(buildCommand(code, new StringBuffer(text)));
    }

    public static String[] sendCommandDefault(short code)
    {
        // Always builds command 0x101, which buildCommand turns into "u01", with no body after the
        // header.
        return splitLines(buildCommand((short) 0x101, null));
    }

    // The high byte selects the command letter, the low byte gives two decimal digits.
    private static StringBuffer buildCommand(short code, StringBuffer request)
    {
        boolean hasBody = true;
        if (request == null)
        {
            hasBody = false;
            request = new StringBuffer(17 + header.length());
        }
        // High bytes other than 1, 2 and 3 are used directly as the character code, so 0x4105
        // gives 'A'.
        char letter = (char) (code >> 8);
        if (code >> 8 == 1)
        {
            letter = 'u';
        }
        if (code >> 8 == 2)
        {
            letter = 'm';
        }
        if (code >> 8 == 3)
        {
            letter = 's';
        }
        // ones and tens are the low byte's ones and tens digits. A low byte above 99 loses
        // its hundreds digit, so 0x17B (123) gives "u23".
        char ones = (char) ((code & 0xff) % 10);
        char tens = (char) (((code & 0xff) - ones) / 10 % 10);
        // For 0x10C (low byte 12), ones is 2 and tens is (12-2)/10 = 1, so the prefix is "u12".
        char tensDigit = (char) (tens + '0');
        char onesDigit = (char) (ones + '0');
        // The inserts below build the request from the back: "%09", tag, "%0A", header, then "%0A"
        // and the body if present.
        if (hasBody)
        {
            request.insert(0, "%0A");
        }
        request.insert(0, header);
        request.insert(0, "%0A");
        if (commandTag != null)
        {
            request.insert(0, commandTag);
            request.insert(0, "%09");
        }
        // Escaping happens before the prefix is added, so the '=' of "command=" and the command
        // letter stay unescaped. A default command ends up as "command=u01%09NEW%0A" followed by
        // the header.
        encodeChars(request);
        request.insert(0, onesDigit);
        request.insert(0, tensDigit);
        request.insert(0, letter);
        request.insert(0, "command=");
        // The reply comes back in the same escaped form and is unescaped in place.
        request = postRequest(request);
        decodeChars(request);
        return request;
    }

    // Replaces every character other than letters, digits, '-' and '%' with
    // '_', the digit count, the nibbles as letters 'a'..'p' and a closing '-'.
    private static void encodeChars(StringBuffer text)
    {
        int last;
        int end = text.length();
        // Each pass escapes only the last offending character before end, so earlier positions
        // stay valid. The '_' of a new escape is never scanned again.
        do
        {
            last = -1;
            for (int pos = 0; pos < end; pos++)
            {
                char c = text.charAt(pos);
                boolean needsEscape = true;
                if (c >= 'A' && c <= 'Z')
                {
                    needsEscape = false;
                }
                if (c >= 'a' && c <= 'z')
                {
                    needsEscape = false;
                }
                if (c >= '0' && c <= '9')
                {
                    needsEscape = false;
                }
                if (c == '-')
                {
                    needsEscape = false;
                }
                if (c == '%')
                {
                    needsEscape = false;
                }
                if (needsEscape)
                {
                    last = pos;
                }
            }
            if (last >= 0)
            {
                StringBuffer escape = new StringBuffer();
                char value = text.charAt(last);
                int digits = 2;
                // A char is never negative, so codes up to 0x7F get 2 digits, codes up to 0x7FFF
                // get 4, and higher codes get 8.
                if (value >= 0 && value <= '\u7FFF')
                {
                    if (value > '\177')
                    {
                        digits = 4;
                    }
                } else
                {
                    digits = 8;
                }
                escape.insert(0, '-');
                for (int n = 0; n < digits; n++)
                {
                    // Nibbles are prepended lowest first, so the highest nibble ends up leftmost.
                    // A space (0x20) becomes "_2ca-".
                    escape.insert(0, (char) (value % 16 + 97));
                    value /= 16;
                }

                // digits + 48 is the character '2', '4' or '8'.
                escape.insert(0, (char) (digits + 48));
                escape.insert(0, '_');
                text.deleteCharAt(last);
                text.insert(last, escape.toString());
                // only the part before the replaced character is scanned again
                end = last;
            }
        } while (last >= 0);
    }

    // Reverses encodeChars, starting from the last escape sequence.
    private static void decodeChars(StringBuffer text)
    {
        int last;
        do
        {
            last = -1;
            try
            {
                // A '_' in the last position makes charAt(pos + 1) throw. The catch ends the scan
                // but keeps any escape already found.
                for (int pos = 0; pos < text.length(); pos++)
                {
                    if (text.charAt(pos) == '_')
                    {
                        int count = text.charAt(pos + 1) - 48;
                        if (count == 2 || count == 4 || count == 8)
                        {
                            last = pos;
                        }
                    }
                }

            } catch (Exception _ex) { }
            try
            {
                if (last >= 0)
                {
                    int digits = text.charAt(last + 1) - 48;
                    if (digits == 2 || digits == 4 || digits == 8)
                    {
                        int value = 0;
                        for (int n = 0; n < digits; n++)
                        {
                            int letter = text.charAt(last + 2 + n);
                            // This parses as (value << 4) | ((letter - 97) & 0xf), so "_2ca-"
                            // yields 'c'→2 and then 'a'→0, giving 0x20.
                            value = value << 4 | letter - 97 & 0xf;
                        }

                        // This removes the '_', the count, the digit letters and the closing '-',
                        // which is digits+3 characters in all.
                        for (int n = 0; n < digits + 3; n++)
                        {
                            text.deleteCharAt(last);
                        }

                        text.insert(last, (char) value);
                    }
                }
            } catch (Exception _ex)
            {
                // A truncated escape near the end throws here, which stops decoding and leaves it
                // as text.
                last = -1;
            }
        } while (last >= 0);
    }

    private static StringBuffer postRequest(StringBuffer request)
    {
        if (useGet)
        {
            return getRequest(request);
        }
        HttpConnection httpconnection = null;
        java.io.InputStream inputstream = null;
        java.io.OutputStream outputstream = null;
        StringBuffer response = new StringBuffer();
        responseStatus = 0;
        try
        {
            // The POST path sends the escaped request as the body instead of in the URL.
            httpconnection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE);
            httpconnection.setRequestMethod("POST");
            httpconnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
            httpconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            outputstream = httpconnection.openOutputStream();
            // getBytes uses the platform default encoding. The escaping has already reduced the
            // text to ASCII.
            outputstream.write(request.toString().getBytes());
            inputstream = httpconnection.openDataInputStream();
            int i;
            while ((i = inputstream.read()) != -1)
            {
                // Each byte becomes one char with no charset decoding, which matches the ASCII
                // escapes that decodeChars expects.
                response.append((char) i);
                responseStatus = 512;
            }
        } catch (Throwable throwable)
        {
            responseStatus = 256;
        }
        // Each close has its own try, so a failure closing one stream does not skip the others.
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
        return response;
    }

    private static StringBuffer getRequest(StringBuffer request)
    {
        responseStatus = 0;
        StringBuffer response = new StringBuffer();
        java.io.InputStream inputstream = null;
        javax.microedition.io.InputConnection inputconnection = null;
        try
        {
            request.insert(0, '?');
            // Yields serverUrl + "?" + request, so the escaped "command=..." string becomes the
            // query.
            request.insert(0, serverUrl);
            // The third argument asks Connector for timeout exceptions. trim strips leading and
            // trailing whitespace from the full URL.
            inputconnection = (javax.microedition.io.InputConnection) Connector.open(request.toString().trim(), Connector.READ, true);
            inputstream = inputconnection.openInputStream();
            int i;
            while ((i = inputstream.read()) != -1)
            {
                response.append((char) i);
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
        return response;
    }

    private static String[] splitLines(StringBuffer response)
    {
        // A failed request that read no bytes also returns null rather than an empty array.
        if (response.length() == 0)
        {
            return null;
        }
        String separators = "\n";
        String text = response.toString();
        StringBuffer line = new StringBuffer();
        Vector lines = new Vector();
        char chars[] = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            // Runs of '\n' collapse and empty lines are dropped, so "a\n\nb" gives {"a","b"} and a
            // reply of only "\n" gives a zero-length array. '\r' is kept inside lines.
            if (separators.indexOf(chars[i]) != -1)
            {
                if (line.length() > 0)
                {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
            } else
            {
                line.append(chars[i]);
            }
        }

        if (line.length() > 0)
        {
            lines.addElement(line.toString());
        }
        String result[] = new String[lines.size()];
        for (int j = 0; j < result.length; j++)
        {
            result[j] = (String) lines.elementAt(j);
        }

        return result;
    }
}
