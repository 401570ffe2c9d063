package com.pribezo.hazinasacco.shared;

/**
 * The check each money screen makes on a typed amount before it parses it.
 */
public class AmountFormat {

    /** True for a plain decimal number without sign or separators, e.g. "1500", "12.5" or ".5". */
    public static boolean isAmount(String text) {
        return text.matches("\\d+\\.?\\d*|\\.\\d+");
    }
}
