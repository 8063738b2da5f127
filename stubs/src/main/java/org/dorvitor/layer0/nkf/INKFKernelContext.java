/* Stand-in for the host kernel: what a context knows of its kernel. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.container.IKernel;

public interface INKFKernelContext
{
    IKernel getKernel();
}
