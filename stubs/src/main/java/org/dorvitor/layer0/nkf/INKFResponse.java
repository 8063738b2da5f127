/* Stand-in for the host kernel: the response an endpoint builds. */
package org.dorvitor.layer0.nkf;

public interface INKFResponse extends INKFResponseReadOnly
{
    void setExpiry(int aType);

    void setExpiry(int aType, INKFExpiryFunction aFunction);
}
