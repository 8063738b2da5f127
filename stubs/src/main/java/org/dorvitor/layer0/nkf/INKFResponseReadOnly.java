/* Stand-in for the host kernel: a response as its issuer sees it. */
package org.dorvitor.layer0.nkf;

public interface INKFResponseReadOnly
{
    Object getRepresentation();
}
