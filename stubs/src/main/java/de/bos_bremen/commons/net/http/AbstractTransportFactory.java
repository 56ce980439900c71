package de.bos_bremen.commons.net.http;

/**
 * Stand-in for the library of the same name (it can't be had here); only the component information
 * that Utilities.logInformations prints.
 */
public final class AbstractTransportFactory {

    private AbstractTransportFactory() {
    }

    public static String getComponentName() {
        return "AbstractTransportFactory (stand-in)";
    }

    public static String getComponentVersion() {
        return "stand-in";
    }
}
