/*
 * Acts as the client of the identity provider. authenticate opens a TLS connection with the given
 * client context and fetches an ID token as raw bytes. loginForRemoteSignature passes that token
 * to a RemoteSignatureAPI pointed at the provider's /id-token/sad endpoint to obtain a
 * RemoteSigner. The HttpClient built during authentication is kept in a field and reused for the
 * login, so authenticate has to run first; loginForRemoteSignature keeps that order itself.
 */
package de.drariren.signer.toolbox.remotesigning;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client interface of the ID-Provider.
 */
public class IdProvider
{

  private final Logger log = LogManager.getLogger(this.getClass());

  private final URI idpUrl;

  /**
   * Null until authenticate runs; each call replaces it with a client bound to the given TLS
   * context.
   */
  private HttpClient httpClient;

  /**
   * Authenticates at the ID-Provider and logs in for the remote signature interface.
   *
   * @param tlsCredential TLS context used for the client authentication
   * @param remoteSignatureServiceUrl URI of the remote signature service
   * @return signer for the remote signature service
   */
  public RemoteSigner loginForRemoteSignature(SSLContext tlsCredential, URI remoteSignatureServiceUrl)
  {
    var token = authenticate(tlsCredential);
    // Endpoint paths are appended to idpUrl as text, and normalize() resolves dot segments in the
    // joined URI.
    return new RemoteSignatureAPI(URI.create(idpUrl + "/id-token/sad").normalize(),
                                  remoteSignatureServiceUrl,
                                  httpClient)
                                          .login(token);
  }

  public byte[] authenticate(SSLContext tlsCredential)
  {
    this.httpClient = HttpClient.newBuilder()
                                .sslContext(tlsCredential)
                                .build();
    var uri = URI.create(idpUrl + "/auth/tls").normalize();
    HttpRequest request = HttpRequest.newBuilder(uri)
                                     .header("Accept", "application/octet-stream")
                                     .GET()
                                     .build();
    try
    {
      var response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
      // Any status other than 200 counts as failure; the body is Base64-encoded so binary content
      // stays printable, and the exception is then logged and wrapped again by the generic handler
      // below.
      if (response.statusCode() != 200)
      {
        String encodedBody = response.body() != null ? Base64.getEncoder()
                                                             .encodeToString(response.body()) : null;
        String message = String.format("IdProvide.authenticate(%s) response code %d, response body %s",
                                       uri,
                                       response.statusCode(),
                                       encodedBody);
        throw new RemoteSignatureException(message);
      }
      log.debug("IdProvide.authenticate({}) response code {}", uri, response.statusCode());

      return response.body();
    }
    catch (InterruptedException e)
    {
      log.error(() -> String.format("IdProvide.authenticate(%s) interrupted", uri), e);
      // Restores the interrupt flag that catching InterruptedException cleared, so callers can
      // still see the interruption.
      Thread.currentThread().interrupt();
      throw new RemoteSignatureException(e);
    }
    catch (Exception e)
    {
      log.error(() -> String.format("IdProvide.loginForRemoteSignature(%s) failed", uri), e);
      throw new RemoteSignatureException(e);
    }
  }

  public IdProvider(URI idpUrl)
  {
    this.idpUrl = idpUrl;
  }
}
