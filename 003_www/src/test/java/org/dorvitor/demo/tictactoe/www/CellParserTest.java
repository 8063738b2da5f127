/*
 * Tests the cell parser by sourcing text resources as ICellRep through the console, on a kernel
 * started and stopped within each run call.
 */
package org.dorvitor.demo.tictactoe.www;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.dorvitor.container.Console;
import org.dorvitor.container.Kernel;
import org.junit.jupiter.api.Test;

class CellParserTest {

    /**
     * The third word of a SOURCE line names the representation to ask for, so each line asks for
     * the text as a cell. The newline ends the console line.
     */
    private static final String CELL = " org.dorvitor.demo.tictactoe.www.rep.ICellRep\n";

    private String run(String aLines) throws Exception {
        Kernel kernel = Main.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Console(kernel).run(new ByteArrayInputStream(aLines.getBytes("UTF-8")), new PrintStream(out, true));
        kernel.stop();
        return out.toString("UTF-8");
    }

    @Test
    void textIsTransreptedToACell() throws Exception {
        // The second line names space www explicitly, and its q prefix still comes back as a c:
        // cell.
        assertEquals("[1] c:1:2\n[2] c:3:4\n",
            run("SOURCE data:text/plain,c:1:2" + CELL + "www SOURCE data:text/plain,q:3:4" + CELL));
    }

    @Test
    void aMalformedCellFailsAndTheConsoleGoesOn() throws Exception {
        String out = run("SOURCE data:text/plain,c:1" + CELL + "SOURCE data:text/plain,c:x:2" + CELL
            + "SOURCE data:text/plain,c:5:6" + CELL);
        // Too few parts and a non-number part each fail on their own line. The third line still
        // parses, as the console turns each failure into an error line and goes on.
        assertTrue(out.startsWith("[1] error: "), out);
        assertTrue(out.contains("[2] error: For input string: \"x\""), out);
        assertTrue(out.endsWith("[3] c:5:6\n"), out);
    }
}
