package de.bos_bremen.ci;

/**
 * Stand-in for the ASN.1 library's byte source: DER bytes to parse.
 */
public class BSource {

    private final byte[] bytes;

    public BSource(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
