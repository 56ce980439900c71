package de.bos_bremen.vii;

/**
 * Stand-in for the library of the same name (it can't be had here); only the component information
 * that Utilities.logInformations prints.
 */
public final class VIIRequest {

    private VIIRequest() {
    }

    public static String getComponentName() {
        return "VIIRequest (stand-in)";
    }

    public static String getComponentVersion() {
        return "stand-in";
    }
}
