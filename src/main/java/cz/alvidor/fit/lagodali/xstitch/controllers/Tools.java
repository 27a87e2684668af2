/*
 * Integer codes that identify the pattern editing tools, one code per tool.
 */
package cz.alvidor.fit.lagodali.xstitch.controllers;

public class Tools {

    public static final int CROSS_BUTTON = 0;
    public static final int EYEDROPPER = 1;
    public static final int CHANGE_CROSS = 2;
    public static final int CHANGE_CROSSES = 3;

}
