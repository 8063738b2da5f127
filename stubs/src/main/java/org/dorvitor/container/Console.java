/* Stand-in for the host kernel: the request tool, lines "[space] VERB identifier [rest]" from a stream. */
package org.dorvitor.container;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.dorvitor.layer0.nkf.impl.RequestImpl;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.impl.RequestScopeLevelImpl;

public class Console
{
    private static final List<String> VERBS = Arrays.asList("SOURCE", "SINK", "EXISTS", "DELETE");
    private final Kernel mKernel;
    private int mLines;

    public Console(Kernel aKernel)
    {
        mKernel = aKernel;
    }

    /**
     * Runs each line in order and prints "[n] representation" or "[n] error: message". A line
     * ending in "&" is issued without waiting.
     */
    public void run(InputStream aIn, PrintStream aOut) throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(aIn, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null)
        {
            String text = line.trim();
            if (text.isEmpty())
            {
                continue;
            }
            int number = ++mLines;
            if (text.endsWith("&"))
            {
                String issued = text.substring(0, text.length() - 1).trim();
                mKernel.execute(() -> runLine(number, issued, aOut));
            }
            else
            {
                runLine(number, text, aOut);
            }
        }
    }

    private void runLine(int aNumber, String aLine, PrintStream aOut)
    {
        String result;
        try
        {
            result = String.valueOf(issue(aLine));
        }
        catch (InterruptedException e)
        {
            // a request still held when the program ends
            return;
        }
        catch (Exception e)
        {
            result = "error: " + e.getMessage();
        }
        synchronized (aOut)
        {
            aOut.println("[" + aNumber + "] " + result);
            aOut.flush();
        }
    }

    private Object issue(String aLine) throws Exception
    {
        String[] words = aLine.split("\\s+", 2);
        StandardSpace space = mKernel.getSpaces().get(0);
        String rest = aLine;
        if (!VERBS.contains(words[0]))
        {
            space = null;
            for (StandardSpace s : mKernel.getSpaces())
            {
                space = s.getName().equals(words[0]) ? s : space;
            }
            if (space == null || words.length < 2)
            {
                throw new Exception("Unknown space or verb " + words[0]);
            }
            rest = words[1];
        }
        words = rest.split("\\s+", 3);
        if (!VERBS.contains(words[0]) || words.length < 2)
        {
            throw new Exception("Expected VERB identifier, not " + rest);
        }
        RequestImpl request = new RequestImpl(words[0], words[1], RequestScopeLevelImpl.createRootScopeLevel(space));
        if (words.length > 2 && words[0].equals("SOURCE"))
        {
            request.mRepresentationClass = Class.forName(words[2], true, Thread.currentThread().getContextClassLoader());
        }
        else if (words.length > 2)
        {
            request.mPrimary = words[2];
        }
        return mKernel.issueForRepresentation(request);
    }
}
