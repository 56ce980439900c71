package de.bos_bremen.ci.asn1.x509;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * Stand-in for the ASN.1 library's distinguished name: equal, with the same hash, for the same
 * name.
 */
public class Name {

    private final X500Name name;

    Name(X500Name name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Name && name.equals(((Name) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
