/*
 * Pairs a SadTbs with its signature and encodes both as a DER SEQUENCE.
 */
package de.drariren.signer.toolbox.remotesigning;

import java.util.Arrays;
import java.util.Optional;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SignatureActivationData implements ASN1Encodable
{

  SadTbs tbs;

  byte[] signature;

  Optional<byte[]> raw;

  public SignatureActivationData(SadTbs tbs, byte[] signature)
  {
    // Public callers always get an empty raw; only the private constructor can set it.
    this(tbs, signature, Optional.empty());
  }

  @Override
  public ASN1Primitive toASN1Primitive()
  {
    // The order is tbs, then the signature as a BIT STRING with no unused bits; raw is never
    // written.
    return new DERSequence(
      new ASN1Encodable[]
      {
        tbs, new DERBitString(signature)
      });
  }
}
