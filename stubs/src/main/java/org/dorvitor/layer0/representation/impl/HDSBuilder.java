/* Stand-in for the host kernel: builds a tree of named nodes with values. */
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.representation.IHDSNode;

public class HDSBuilder
{
    private final Node mRoot = new Node(null, null, null);
    private Node mCurrent = mRoot;

    public void pushNode(String aName)
    {
        mCurrent = mCurrent.add(aName, null);
    }

    public void addNode(String aName, Object aValue)
    {
        mCurrent.add(aName, aValue);
    }

    public void popNode()
    {
        mCurrent = mCurrent.mParent;
    }

    public IHDSNode getRoot()
    {
        return mRoot;
    }

    private static class Node implements IHDSNode
    {
        private final Node mParent;
        private final String mName;
        private final Object mValue;
        private final List<Node> mChildren = new ArrayList<Node>();

        Node(Node aParent, String aName, Object aValue)
        {
            mParent = aParent;
            mName = aName;
            mValue = aValue;
        }

        Node add(String aName, Object aValue)
        {
            Node child = new Node(this, aName, aValue);
            mChildren.add(child);
            return child;
        }

        public Object getFirstValue(String aPath)
        {
            Node node = this;
            for (String name : aPath.substring(1).split("/"))
            {
                Node found = null;
                for (Node child : node.mChildren)
                {
                    if (child.mName.equals(name))
                    {
                        found = child;
                        break;
                    }
                }
                if (found == null)
                {
                    return null;
                }
                node = found;
            }
            return node.mValue;
        }

        public String toString()
        {
            StringBuilder b = new StringBuilder();
            if (mName != null)
            {
                b.append('<').append(mName).append('>');
            }
            if (mValue != null)
            {
                b.append(mValue.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            }
            for (Node child : mChildren)
            {
                b.append(child);
            }
            if (mName != null)
            {
                b.append("</").append(mName).append('>');
            }
            return b.toString();
        }
    }
}
