package de.bos_bremen.ci.asn1;

/**
 * Stand-in for the ASN.1 library's parse failure.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
