/*
 * Turns one key-list entry into a RemoteSignatureKey by parsing its DER certificate bytes with the
 * JCA X.509 certificate factory and pairing the result with the key id; any parse failure comes
 * out as the unchecked RemoteSignatureException.
 */
package de.drariren.signer.toolbox.remotesigning;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entry of the key manager's key list; Jackson decodes the Base64 certificate into DER bytes.
 */
@Data
@NoArgsConstructor
public class RemoteSignatureKeyJson
{
  String keyId;
  byte[] certificate;

  public RemoteSignatureKey toRemoteSignatureKey()
  {
    try
    {
      // The factory returns a generic Certificate, so the cast depends on asking for the "X.509"
      // type; the key id is passed through as it is.
      var x509 = (X509Certificate)CertificateFactory.getInstance("X.509")
                                                   .generateCertificate(new ByteArrayInputStream(certificate));
      return new RemoteSignatureKey(x509, keyId);
    }
    catch (CertificateException e)
    {
      throw new RemoteSignatureException("failed to parse the certificate of key " + keyId, e);
    }
  }
}
