/* Stand-in for the host kernel: parameters of a lifecycle context. */
package org.dorvitor.layer0.nkf.impl;

public interface INKFParametersControl
{
}
