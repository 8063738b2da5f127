/* Stand-in for the host kernel: the kernel type that contexts and spaces are handed. */
package org.dorvitor.container;

public interface IKernel
{
}
