/*
 * Carries the content of the SAD to be signed and encodes it as the four-element DER SEQUENCE
 * described on the class, in that field order.
 */
package de.drariren.signer.toolbox.remotesigning;

import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import lombok.Value;

/**
 * SADTbs ::= SEQUENCE {
 *     token IDToken,
 *     keyId UTF8String,
 *     hashAlgorithm AlgorithmIdentifier,
 *     tbsHashValues SEQUENCE OF OCTET STRING
 * }
 */
@Value
public class SadTbs implements ASN1Encodable
{
  byte[] token;
  String keyId;
  AlgorithmIdentifier hashAlgorithm;
  List<byte[]> tbsHashValues;

  @Override
  public ASN1Primitive toASN1Primitive()
  {
    var hashValues = new ASN1EncodableVector();
    for (var hash : tbsHashValues)
    {
      hashValues.add(new DEROctetString(hash));
    }

    // The token must already be a DER-encoded SEQUENCE, since ASN1Sequence.getInstance parses it
    // and throws otherwise; hash values become OCTET STRINGs in list order.
    return new DERSequence(new ASN1Encodable[]{ASN1Sequence.getInstance(token),
                                               new DERUTF8String(keyId),
                                               hashAlgorithm,
                                               new DERSequence(hashValues)});
  }
}
