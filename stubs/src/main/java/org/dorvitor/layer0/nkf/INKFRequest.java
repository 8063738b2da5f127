/* Stand-in for the host kernel: a request being built for issuing. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.module.standard.StandardSpace;

public interface INKFRequest
{
    void addArgument(String aName, String aIdentifier);

    void addArgumentByValue(String aName, Object aValue);

    void injectRequestScope(StandardSpace aSpace);

    void injectDurableRequestScope(StandardSpace aSpace);
}
