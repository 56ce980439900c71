package de.drariren.signer.toolbox.remotesigning;

import java.net.URI;
import java.net.http.HttpClient;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs in for the remote signature service: binds a fresh SAD signing key into the ID token.
 */
public class RemoteSignatureAPI
{

  private static final Logger LOG = LogManager.getLogger(RemoteSignatureAPI.class);

  private final URI tokenAugmentationUrl;

  private final URI remoteSignatureServiceUrl;

  private final HttpClient httpClient;

  public RemoteSignatureAPI(URI tokenAugmentationUrl, URI remoteSignatureServiceUrl, HttpClient httpClient)
  {
    this.tokenAugmentationUrl = tokenAugmentationUrl;
    this.remoteSignatureServiceUrl = remoteSignatureServiceUrl;
    this.httpClient = httpClient;
  }

  /**
   * Creates the SAD key pair (P-256), has the ID provider add its public key to the token and
   * returns a signer for this login.
   *
   * @param token ID token from the ID provider
   * @return signer for the remote signature service
   */
  public RemoteSigner login(byte[] token)
  {
    try
    {
      var generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(new ECGenParameterSpec("secp256r1"));
      var sadKeyPair = generator.generateKeyPair();
      var augmentedToken = Remote.augmentToken(tokenAugmentationUrl, sadKeyPair.getPublic(), token, httpClient);
      var uuid = UUID.randomUUID().toString();
      LOG.debug("RemoteSignatureAPI.login uuid {}", uuid);
      return new RemoteSigner(remoteSignatureServiceUrl, uuid, augmentedToken, sadKeyPair.getPrivate(), httpClient);
    }
    catch (GeneralSecurityException e)
    {
      throw new RemoteSignatureException("failed to create the SAD key pair", e);
    }
  }
}
