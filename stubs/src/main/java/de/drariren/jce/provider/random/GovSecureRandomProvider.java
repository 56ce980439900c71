package de.drariren.jce.provider.random;

import java.security.Provider;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;

/**
 * Stand-in for the maker's GovSecureRandomProvider (it can't be had here): serves the PKCS12
 * KeyStore that Utilities loads the issuer lists with, handed on to BouncyCastle's.
 */
public class GovSecureRandomProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String PROVIDER_NAME = "GovSecureRandom";

    public GovSecureRandomProvider() {
        super(PROVIDER_NAME, "1.0", "Stand-in for GovSecureRandomProvider: PKCS12 key store");
        put("KeyStore.PKCS12", PKCS12KeyStoreSpi.BCPKCS12KeyStore.class.getName());
    }
}
