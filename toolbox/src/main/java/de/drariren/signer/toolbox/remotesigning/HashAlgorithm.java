/*
 * Maps each supported hash algorithm to its NIST object identifier and builds the matching
 * AlgorithmIdentifier with explicit NULL parameters, which RemoteSigner places into the SAD to be
 * signed.
 */
package de.drariren.signer.toolbox.remotesigning;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public enum HashAlgorithm
{
  SHA256(NISTObjectIdentifiers.id_sha256),
  SHA384(NISTObjectIdentifiers.id_sha384),
  SHA512(NISTObjectIdentifiers.id_sha512);

  final ASN1ObjectIdentifier oid;

  public AlgorithmIdentifier toAlgorithmIdentifier()
  {
    return new AlgorithmIdentifier(oid, DERNull.INSTANCE);
  }

  HashAlgorithm(ASN1ObjectIdentifier oid)
  {
    this.oid = oid;
  }
}
