package de.bos_bremen.ci;

/**
 * Stand-in for the library of the same name (it can't be had here); only the component information
 * that Utilities.logInformations prints.
 */
public final class Hex {

    private Hex() {
    }

    public static String getComponentName() {
        return "Hex (stand-in)";
    }

    public static String getComponentVersion() {
        return "stand-in";
    }
}
