/*
 * Immutable pair of a signing certificate and its remote key identifier; Lombok adds getters,
 * equals, hashCode and toString.
 */
package de.drariren.signer.toolbox.remotesigning;

import java.security.cert.X509Certificate;

import lombok.Data;

@Data
public final class RemoteSignatureKey
{
  private final X509Certificate certificate;
  private final String keyId;

  public RemoteSignatureKey(X509Certificate certificate, String keyId)
  {
    this.certificate = certificate;
    this.keyId = keyId;
  }

}
