package de.bos_bremen.gov2.jca_provider;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Provider;

import org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi;
import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;

/**
 * Stand-in for the OCF smart-card JCA provider (the card, a device, can't be had here). It serves
 * the KeyStore type "OCF" (an in-memory store, BouncyCastle's PKCS12) and the Signature
 * SHA256withRSA, which signs with the key of an OCFPrivateKey.
 */
public class OCFProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public OCFProvider() {
        super("OCF", "1.0", "Stand-in for the OCF smart-card provider");
        put("KeyStore.OCF", PKCS12KeyStoreSpi.BCPKCS12KeyStore.class.getName());
        put("Signature.SHA256withRSA", CardSignature.class.getName());
    }

    public String getComponentVersion() {
        return getName() + " stand-in " + getVersionStr();
    }

    /** SHA256withRSA with the key on the stand-in card. */
    public static class CardSignature extends DigestSignatureSpi.SHA256 {
        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof OCFPrivateKey)) {
                throw new InvalidKeyException("not a key of the card");
            }
            super.engineInitSign(((OCFPrivateKey) privateKey).getCardKey());
        }
    }
}
