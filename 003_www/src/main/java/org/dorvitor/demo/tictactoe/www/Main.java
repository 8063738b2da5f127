/*
 * Creates the single space www with the cell parser transreptor registered and starts a kernel on
 * it. start returns the kernel for the tests. main runs the console on standard input and stops
 * the kernel once input ends.
 */
package org.dorvitor.demo.tictactoe.www;

import org.dorvitor.container.Console;
import org.dorvitor.container.Kernel;
import org.dorvitor.demo.tictactoe.www.endpoint.CellParserTransreptor;
import org.dorvitor.module.standard.StandardSpace;

/**
 * Starts space "www" with the cell parser and runs the console on standard input.
 */
public class Main {

    public static Kernel start() throws Exception {
        StandardSpace www = new StandardSpace("www", null);
        www.register(new CellParserTransreptor());
        Kernel kernel = new Kernel(www);
        kernel.start();
        return kernel;
    }

    public static void main(String[] aArgs) throws Exception {
        Kernel kernel = start();
        new Console(kernel).run(System.in, System.out);
        kernel.stop();
    }
}
