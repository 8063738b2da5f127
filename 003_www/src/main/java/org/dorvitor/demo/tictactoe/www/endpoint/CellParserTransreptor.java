package org.dorvitor.demo.tictactoe.www.endpoint;

import org.dorvitor.demo.tictactoe.www.rep.CellRep;
import org.dorvitor.demo.tictactoe.www.rep.ICellRep;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;

/**
 * This transreptor builds CellRep representations from identifier Strings.
 */
public class CellParserTransreptor extends StandardTransreptorImpl {

    public CellParserTransreptor() {
        // Declares ICellRep as the only representation this transreptor produces, so requests for
        // that type from a String source resolve here.
        declareToRepresentation(ICellRep.class);
    }

    @Override
    public void onTransrept(INKFRequestContext aContext) throws Exception {
        // Parse the String and create the CellRep representation.
        String cellIdentifier = aContext.sourcePrimary(String.class);
        // A malformed identifier makes the CellRep constructor throw, and the exception leaves
        // onTransrept uncaught.
        aContext.createResponseFrom(new CellRep(cellIdentifier));
    }
}
