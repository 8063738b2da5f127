/* Stand-in for the host kernel: text helpers. */
package org.dorvitor.layer0.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils
{
    public static String throwableToString(Throwable aThrowable)
    {
        StringWriter w = new StringWriter();
        aThrowable.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    /** A period in milliseconds as text such as "1h 2m 3s"; aMillis adds the milliseconds. */
    public static String formatPeriod(long aPeriod, boolean aMillis)
    {
        long[] sizes = { 86400000L, 3600000L, 60000L, 1000L };
        String[] units = { "d", "h", "m", "s" };
        StringBuilder b = new StringBuilder();
        long rest = aPeriod;
        for (int i = 0; i < sizes.length; i++)
        {
            long n = rest / sizes[i];
            rest -= n * sizes[i];
            if (n > 0 || (i == sizes.length - 1 && b.length() == 0))
            {
                b.append(b.length() > 0 ? " " : "").append(n).append(units[i]);
            }
        }
        if (aMillis)
        {
            b.append(' ').append(rest).append("ms");
        }
        return b.toString();
    }
}
