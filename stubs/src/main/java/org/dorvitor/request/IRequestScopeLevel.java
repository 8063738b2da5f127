/* Stand-in for the host kernel: a request scope, its spaces top first. */
package org.dorvitor.request;

public interface IRequestScopeLevel
{
}
