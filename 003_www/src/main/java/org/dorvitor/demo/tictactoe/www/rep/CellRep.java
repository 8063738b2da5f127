/*
 * Holds a cell's two integer coordinates, parsed from a colon-separated identifier and rebuilt in
 * "c:x:y" form by getCellIdentifier, which toString also returns.
 */
package org.dorvitor.demo.tictactoe.www.rep;

/**
 * Internal implementation of ICellRep.
 * This representation will be returned by the transreptor CellParserTransreptor.
 *
 */
public class CellRep implements ICellRep{

    private int mX;
    private int mY;

    public CellRep(String aCellIdentifier) {
        // Only parts 1 and 2 are read, so "c:2:1" gives x 2 and y 1; fewer than three parts or
        // non-numeric text throws.
        String[] s = aCellIdentifier.split(":");
        mX = Integer.parseInt(s[1]);
        mY = Integer.parseInt(s[2]);
    }

    @Override
    public String getCellIdentifier() {
        StringBuilder b = new StringBuilder();
        b.append("c:").append(mX).append(":").append(mY);
        return b.toString();
    }

    @Override
    public int getX() {
        return mX;
    }

    @Override
    public int getY() {
        return mY;
    }

    @Override
    public String toString() {
        return getCellIdentifier();
    }
}
