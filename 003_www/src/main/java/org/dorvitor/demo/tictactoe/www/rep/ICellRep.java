package org.dorvitor.demo.tictactoe.www.rep;

/**
 * Representation of a single cell.
 * 
 * This interface defines all the business logic required by the user interface to recuperate the row and column of a particular cell.
 *
 */
public interface ICellRep {

    // Return the X and Y coordinates of a cell.
    int getX();
    /**
     * CellRep reads Y from the third colon-separated field and X from the second.
     */
    int getY();

    /**
     * Returns the String identifier of the cell.
     * The returned identifier has to be compatible to the "c:x:y" format.
     */
    String getCellIdentifier();
}
