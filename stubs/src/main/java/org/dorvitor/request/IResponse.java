/* Stand-in for the host kernel: a response as the kernel carries it. */
package org.dorvitor.request;

public interface IResponse
{
    Object getRepresentation();
}
