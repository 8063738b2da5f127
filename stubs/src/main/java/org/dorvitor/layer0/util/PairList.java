/* Stand-in for the host kernel: an ordered list of pairs. */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

public class PairList
{
    private final List<Object> mValues1;
    private final List<Object> mValues2;

    public PairList(int aCapacity)
    {
        mValues1 = new ArrayList<Object>(aCapacity);
        mValues2 = new ArrayList<Object>(aCapacity);
    }

    public void put(Object aValue1, Object aValue2)
    {
        mValues1.add(aValue1);
        mValues2.add(aValue2);
    }

    public int size()
    {
        return mValues1.size();
    }

    public Object getValue1(int aIndex)
    {
        return mValues1.get(aIndex);
    }

    public Object getValue2(int aIndex)
    {
        return mValues2.get(aIndex);
    }
}
