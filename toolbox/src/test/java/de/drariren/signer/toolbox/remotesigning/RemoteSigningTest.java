/*
 * Tests remote signing against stub services that are started once for the class. Each test logs
 * in through IdProvider to get a RemoteSigner. One test lists keys, signs two SHA-256 hashes and
 * checks that each returned value verifies, in order, against the listed key's certificate. The
 * others check that a refused login and an unknown key id fail with RemoteSignatureException.
 */
package de.drariren.signer.toolbox.remotesigning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.RemoteServices;

class RemoteSigningTest
{

  private static RemoteServices services;

  @BeforeAll
  static void startServices() throws Exception
  {
    // One stub instance is shared by all tests and stopped in stopServices.
    services = RemoteServices.start(0);
  }

  @AfterAll
  static void stopServices()
  {
    services.stop();
  }

  private static RemoteSigner login(URI idpUrl) throws Exception
  {
    // The sign URL is built from the same stub base URL, so both the ID provider and the signature
    // service are answered by the stub.
    return new IdProvider(idpUrl).loginForRemoteSignature(SSLContext.getDefault(),
                                                          URI.create(services.baseUrl() + "/sign"));
  }

  @Test
  void listedKeySignsHashValuesInOrder() throws Exception
  {
    var signer = login(services.baseUrl());
    var key = signer.listKeys(services.baseUrl()).get(0);
    var data = List.of("first".getBytes(StandardCharsets.UTF_8), "second".getBytes(StandardCharsets.UTF_8));
    var hashes = List.of(MessageDigest.getInstance("SHA-256").digest(data.get(0)),
                         MessageDigest.getInstance("SHA-256").digest(data.get(1)));

    // The input is hashes, not data: the two SHA-256 digests in the same order as data.
    var signatureValues = signer.sign(HashAlgorithm.SHA256, key, hashes);

    assertEquals(2, signatureValues.size());
    for (int i = 0; i < data.size(); i++)
    {
      // Verifying over the original data with SHA256withRSA passes only if the remote value is an
      // RSA signature over that data's SHA-256, for the key in the certificate.
      var verifier = Signature.getInstance("SHA256withRSA");
      verifier.initVerify(key.getCertificate());
      verifier.update(data.get(i));
      assertTrue(verifier.verify(signatureValues.get(i)));
    }
  }

  @Test
  void refusedLoginFails()
  {
    // The "/refused" path is used as the ID provider URL; the login there must surface as
    // RemoteSignatureException.
    assertThrows(RemoteSignatureException.class, () -> login(URI.create(services.baseUrl() + "/refused")));
  }

  @Test
  void unknownKeyIdFails() throws Exception
  {
    var signer = login(services.baseUrl());
    // A 32-byte hash has the size of a SHA-256 digest, so the failure must come from the key id
    // "unknown" and not from the hash length.
    assertThrows(RemoteSignatureException.class,
                 () -> signer.sign(HashAlgorithm.SHA256, "unknown", List.of(new byte[32])));
  }
}
