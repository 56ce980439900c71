package de.bos_bremen.gov2.jca_provider;

import de.bos_bremen.basecard.common.crypto.Algorithm;
import de.bos_bremen.basecard.common.crypto.CardExecutionParameterSpec;
import de.bos_bremen.basecard.common.crypto.UsageRelated;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import stubs.Certificates;

/**
 * Stand-in for a private key on a smart card of the OCF JCA provider (the card, a device, can't be
 * had here). The stand-in card makes its own RSA key pair and an X.509 certificate for it; the key
 * does not leave the card: OCFProvider's Signature signs with it.
 */
public class OCFPrivateKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    private final transient PrivateKey cardKey;
    private final transient CertificateInfo certificateInfo;
    private final transient CardService cardService = new CardService();

    public OCFPrivateKey(String subject, String issuer) throws GeneralSecurityException {
        KeyPair keyPair = Certificates.rsaKeyPair();
        this.cardKey = keyPair.getPrivate();
        this.certificateInfo = new CertificateInfo(Certificates.issue(keyPair, subject, issuer));
    }

    PrivateKey getCardKey() {
        return cardKey;
    }

    public CardService getCardService() {
        return cardService;
    }

    public CertificateInfo getOCFCertificatInfo() {
        return certificateInfo;
    }

    public Algorithm<OCFPrivateKey, CardExecutionParameterSpec> getRecommendedAlgorithm(UsageRelated.Usage usage) {
        return new Algorithm<>(new CardExecutionParameterSpec("SHA256withRSA"));
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    /** The card's transaction: only one at a time. */
    public static class CardService {
        private boolean inTransaction;

        public synchronized boolean beginTransaction() {
            if (inTransaction) {
                return false;
            }
            inTransaction = true;
            return true;
        }

        public synchronized void endTransaction(boolean started) {
            if (started) {
                inTransaction = false;
            }
        }
    }

    public static class CertificateInfo {
        private final X509Certificate certificate;

        CertificateInfo(X509Certificate certificate) {
            this.certificate = certificate;
        }

        public X509Certificate getX509Certificate() {
            return certificate;
        }
    }
}
