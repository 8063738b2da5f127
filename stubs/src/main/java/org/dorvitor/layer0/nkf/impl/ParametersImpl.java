/* Stand-in for the host kernel: the (empty) parameters of a lifecycle context. */
package org.dorvitor.layer0.nkf.impl;

public class ParametersImpl implements INKFParametersControl
{
}
