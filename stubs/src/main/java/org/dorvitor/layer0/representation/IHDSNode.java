/* Stand-in for the host kernel: a node of a hierarchical data structure; toString() gives it as XML. */
package org.dorvitor.layer0.representation;

public interface IHDSNode
{
    /** The value of the first node on a path such as "/a/b", or null. */
    Object getFirstValue(String aPath);
}
