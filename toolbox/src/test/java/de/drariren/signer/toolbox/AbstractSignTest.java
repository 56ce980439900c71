/*
 * Tests AbstractSign.createSigningCertificateV2. It checks that the attribute lists one SHA-256
 * certificate hash per chain entry, in chain order, and that a null or empty chain is rejected
 * with IllegalArgumentException.
 */
package de.drariren.signer.toolbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.MessageDigest;
import java.security.cert.Certificate;

import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.junit.jupiter.api.Test;

import stubs.Certificates;

class AbstractSignTest
{

  @Test
  void signingCertificateV2HoldsTheSha256OfEachChainEntryInOrder() throws Exception
  {
    // A two-entry chain: the signer certificate issued by CN=CA, then the self-issued CA, so the
    // test can check both the count and the order.
    Certificate[] chain = {Certificates.issue(Certificates.rsaKeyPair(), "CN=Signer", "CN=CA"),
                           Certificates.issue(Certificates.rsaKeyPair(), "CN=CA", "CN=CA")};

    var attribute = AbstractSign.createSigningCertificateV2(chain);

    assertEquals(PKCSObjectIdentifiers.id_aa_signingCertificateV2, attribute.getAttrType());
    ESSCertIDv2[] ids = SigningCertificateV2.getInstance(attribute.getAttrValues().getObjectAt(0)).getCerts();
    assertEquals(2, ids.length);
    for (int i = 0; i < chain.length; i++)
    {
      // Each hash must be taken over the full DER encoding of the certificate at the same index,
      // so ids[0] belongs to the signer and ids[1] to the CA.
      assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(chain[i].getEncoded()), ids[i].getCertHash());
    }
  }

  @Test
  void nullOrEmptyChainIsRefused()
  {
    assertThrows(IllegalArgumentException.class, () -> AbstractSign.createSigningCertificateV2((Certificate[])null));
    // Calling the varargs method with no arguments passes an empty array, which covers the empty
    // case next to the null case above.
    assertThrows(IllegalArgumentException.class, () -> AbstractSign.createSigningCertificateV2());
  }
}
