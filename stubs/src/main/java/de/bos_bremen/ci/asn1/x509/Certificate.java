package de.bos_bremen.ci.asn1.x509;

import de.bos_bremen.ci.BSource;
import de.bos_bremen.ci.asn1.ParseException;

import java.security.cert.CertificateEncodingException;

/**
 * Stand-in for the ASN.1 library's X.509 certificate; BouncyCastle parses the DER.
 */
public class Certificate {

    private final org.bouncycastle.asn1.x509.Certificate certificate;

    public Certificate(BSource source) throws ParseException {
        try {
            this.certificate = org.bouncycastle.asn1.x509.Certificate.getInstance(source.getBytes());
        } catch (IllegalArgumentException e) {
            throw new ParseException("not a DER X.509 certificate", e);
        }
    }

    public static Certificate forX509(java.security.cert.Certificate certificate) throws ParseException {
        try {
            return new Certificate(new BSource(certificate.getEncoded()));
        } catch (CertificateEncodingException e) {
            throw new ParseException("certificate can't be encoded", e);
        }
    }

    public Name getIssuer() {
        return new Name(certificate.getIssuer());
    }

    public Name getSubject() {
        return new Name(certificate.getSubject());
    }
}
