/*
 * rpad appends and lpad prepends the fill char until the width is reached; text already that long
 * comes back uncut.
 */
package cl.solnoria.core.util;

/**
 * Pads values as text up to a fixed width.
 */
public class Padder {
    
    public static String rpad(String value, int width, char pad) {
        StringBuilder s = new StringBuilder(value);
        while (s.length() < width)
            s.append(pad);
        return s.toString();
    }
    
    public static String lpad(int value, int width, char pad) {
        StringBuilder s = new StringBuilder(String.valueOf(value));
        while (s.length() < width)
            s.insert(0, pad);
        return s.toString();
    }
}
