/* Stand-in for the host kernel: the request an endpoint serves. */
package org.dorvitor.layer0.nkf;

public interface INKFRequestReadOnly
{
    String getArgumentValue(String aName);

    boolean argumentExists(String aName);

    INKFRequest getIssuableClone();
}
