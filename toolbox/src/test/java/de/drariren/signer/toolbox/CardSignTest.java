/*
 * Runs CardSign end to end with a card key from the OCF provider. It signs two contents with one
 * instance and verifies each CMS result against the card certificate. It checks that the result
 * carries that certificate and a SigningCertificateV2 attribute with the certificate's SHA-256
 * hash. Finally it checks that signing is refused after reset.
 */
package de.drariren.signer.toolbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bos_bremen.gov2.jca_provider.OCFPrivateKey;
import de.bos_bremen.gov2.jca_provider.OCFProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

class CardSignTest {

    @Test
    void signsDetachedCAdESWithTheCardKey() throws Exception {
	// The card key and CardSign need the OCF provider registered; Security.addProvider leaves an
	// already installed provider unchanged.
	Security.addProvider(new OCFProvider());
	OCFPrivateKey cardKey = new OCFPrivateKey("CN=Card Holder", "CN=Card CA");
	X509Certificate certificate = cardKey.getOCFCertificatInfo().getX509Certificate();
	CardSign cardSign = new CardSign();
	cardSign.setKey(cardKey, "signature key");

	// Two rounds with the same CardSign show that a single setKey call serves more than one
	// signature.
	for (String text : new String[] { "first content", "second content" }) {
	    byte[] content = text.getBytes(StandardCharsets.UTF_8);
	    // The content bytes are supplied next to the returned encoding, matching the detached form
	    // named in the test, so that verify can recompute the message digest.
	    CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(content),
		    cardSign.signQualifiedCAdES(new ByteArrayInputStream(content)));
	    SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
	    assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
	    // getMatches(null) returns every certificate in the store, so this checks that the card
	    // certificate is embedded.
	    assertTrue(signedData.getCertificates().getMatches(null).contains(new JcaX509CertificateHolder(certificate)));
	    SigningCertificateV2 signingCertificateV2 = SigningCertificateV2.getInstance(
		    signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2).getAttrValues().getObjectAt(0));
	    // The first ESSCertIDv2 must hold the SHA-256 of the card certificate's full DER encoding.
	    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()),
		    signingCertificateV2.getCerts()[0].getCertHash());
	}
	assertEquals(certificate, cardSign.signingCertificate());

	cardSign.reset();
	// After reset, signing even a one-byte input must throw IllegalAccessException, so the key set
	// earlier no longer applies.
	assertThrows(IllegalAccessException.class, () -> cardSign.signQualifiedCAdES(new ByteArrayInputStream(new byte[1])));
	cardSign.quit();
    }
}
