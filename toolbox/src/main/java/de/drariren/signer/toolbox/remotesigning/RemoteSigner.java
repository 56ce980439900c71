/*
 * Performs remote signing for a session that is already logged in. sign wraps the augmented token,
 * key id, hash algorithm and hash values into a SadTbs and signs its DER encoding with the local
 * SAD key. It then posts the resulting activation data through Remote.remoteSign. listKeys reuses
 * the same token and uuid to ask a key manager which keys are available, and all state is final
 * and set in the constructor.
 */
package de.drariren.signer.toolbox.remotesigning;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;

public class RemoteSigner
{

  private final URI remoteSignatureServiceUrl;

  private final String uuid;

  private final byte[] augmentedToken;

  private final PrivateKey sadSigningKey;

  private final HttpClient httpClient;

  public List<byte[]> sign(HashAlgorithm algorithm, String keyId, List<byte[]> hashValues)
  {
    // build SAD-tbs
    var sadTbs = new SadTbs(augmentedToken, keyId, algorithm.toAlgorithmIdentifier(), hashValues);
    // sign SAD
    var sadSignature = signSad(encode(sadTbs), sadSigningKey);
    var sad = new SignatureActivationData(sadTbs, sadSignature);

    return Remote.remoteSign(remoteSignatureServiceUrl, encode(sad), httpClient);
  }

  public List<byte[]> sign(HashAlgorithm algorithm, RemoteSignatureKey key, List<byte[]> hashValues)
  {
    return sign(algorithm, key.getKeyId(), hashValues);
  }

  public List<RemoteSignatureKey> listKeys(URI keyManagerUrl)
  {
    // The augmented token doubles as the bearer credential, and each JSON entry is converted into
    // a RemoteSignatureKey.
    return Remote.listKeys(keyManagerUrl, uuid, augmentedToken, httpClient)
                 .stream()
                 .map(RemoteSignatureKeyJson::toRemoteSignatureKey)
                 .collect(Collectors.toList());
  }

  private static byte[] encode(ASN1Encodable asn1)
  {
    try
    {
      // DER gives one fixed encoding for a value, so the bytes that get signed are reproducible.
      return asn1.toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }
    catch (IOException e)
    {
      throw new RemoteSignatureException("failed to encode IdentityToken", e);
    }
  }

  private static byte[] signSad(byte[] sadTbs, PrivateKey privateKey)
  {
    try
    {
      // The SAD is always signed with ECDSA over SHA-256, whatever HashAlgorithm is chosen for the
      // document hashes; a non-EC key fails in initSign and is wrapped.
      var signer = Signature.getInstance("SHA256withECDSA");
      signer.initSign(privateKey);
      signer.update(sadTbs);
      return signer.sign();
    }
    catch (InvalidKeyException | SignatureException | NoSuchAlgorithmException e)
    {
      throw new RemoteSignatureException("failed to sign SAD", e);
    }
  }

  public RemoteSigner(URI remoteSignatureServiceUrl, String uuid, byte[] augmentedToken, PrivateKey sadSigningKey,
                      HttpClient httpClient)
  {
    this.remoteSignatureServiceUrl = remoteSignatureServiceUrl;
    this.uuid = uuid;
    this.augmentedToken = augmentedToken;
    this.sadSigningKey = sadSigningKey;
    this.httpClient = httpClient;
  }
}
