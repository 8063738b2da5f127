/* Stand-in for the host kernel: decides when a cached response expires (the stand-in has no cache). */
package org.dorvitor.layer0.nkf;

public interface INKFExpiryFunction
{
    boolean isExpired(long aNow);
}
