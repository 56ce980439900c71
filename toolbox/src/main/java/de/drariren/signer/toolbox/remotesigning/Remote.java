/*
 * Holds the stateless HTTP calls of the remote signing flow: listing keys at a key manager,
 * augmenting an ID token with the SAD public key, and posting signed activation data to get
 * signature values. Each method takes its HttpClient from the caller and treats any status other
 * than 200 as failure. Every exception is logged and converted into RemoteSignatureException, and
 * the interrupt flag is restored on interruption. Request and response bodies are byte arrays, and
 * the shared Jackson mapper turns JSON into key descriptions and signature lists.
 */
package de.drariren.signer.toolbox.remotesigning;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Base64;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Client implementation for the remote signature service.
 */
public class Remote
{
  private static final Logger LOG = LogManager.getLogger(Remote.class);

  /**
   * Configured once and shared; ignoring unknown properties lets responses carry fields that the
   * JSON classes do not declare.
   */
  private static final ObjectMapper json = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

  private Remote()
  {
    // only static usage
  }

  /**
   * List keys at the key manager.
   *
   * @return list of remote signing keys
   */
  public static List<RemoteSignatureKeyJson> listKeys(URI keyManagerUri, String uuid, byte[] token, HttpClient httpClient)
  {
    try
    {
      // String.valueOf turns a null uuid into the text null instead of failing, and URLEncoder
      // escapes the value; for example, a space becomes a plus sign.
      var uri = URI.create(keyManagerUri + "/resources/certificates?application=RemoteSignature&uuid="
                           + URLEncoder.encode(String.valueOf(uuid), StandardCharsets.UTF_8))
                   .normalize();
      var requestBuilder = HttpRequest.newBuilder(uri)
                                      .header("Authorization", "Bearer " + Base64.getEncoder().encodeToString(token))
                                      .GET();
      var response = httpClient.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofByteArray());
      if (response.statusCode() != 200)
      {
        var encodedBody = response.body() != null ? Base64.getEncoder().encodeToString(response.body()) : null;
        var message = String.format("Remote.listKeys(%s) call response code %d response body %s",
                                    uri,
                                    response.statusCode(),
                                    encodedBody);
        // Thrown inside the try, so the generic catch below logs it and wraps it once more with a
        // fixed message.
        throw new RemoteSignatureException(message);
      }
      LOG.debug("Remote.listKeys({}) call response code {}", uri, response.statusCode());

      // Expects a JSON array; List.of yields an unmodifiable list and throws on null elements,
      // which the generic catch then wraps.
      return List.of(json.readValue(response.body(), RemoteSignatureKeyJson[].class));
    }
    catch (InterruptedException e)
    {
      LOG.error(() -> String.format("Remote.listKeys(%s) interrupted", keyManagerUri), e);
      Thread.currentThread().interrupt();
      throw new RemoteSignatureException("interrupted list-keys", e);
    }
    catch (Exception e)
    {
      LOG.error(() -> String.format("Remote.listKeys(%s) failed", keyManagerUri), e);
      throw new RemoteSignatureException("failed to list keys", e);
    }
  }

  /**
   * Augment a token with the SAD public key.
   *
   * @param tokenAugmentationUrl URI of the augmentation service
   * @param sadPublicKey the public key added to the token
   * @param token the token to augment
   * @param httpClient client used for the request
   * @return augmented token
   */
  public static byte[] augmentToken(URI tokenAugmentationUrl, PublicKey sadPublicKey, byte[] token, HttpClient httpClient)
  {
    try
    {
      // Only the encoded form of the public key is sent, together with the unchanged token.
      var request = new TokenAugmentationRequest(token, sadPublicKey.getEncoded());
      var requestBuilder = HttpRequest.newBuilder(tokenAugmentationUrl)
                                      .header("Content-Type", "application/json")
                                      .header("Accept", "application/octet-stream")
                                      .POST(HttpRequest.BodyPublishers.ofByteArray(json.writeValueAsBytes(request)));
      var response = httpClient.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofByteArray());
      if (response.statusCode() != 200)
      {
        var encodedBody = response.body() != null ? Base64.getEncoder().encodeToString(response.body()) : null;
        var message = String.format("Remote.augmentToken(%s) call response code %d response body %s",
                                    tokenAugmentationUrl,
                                    response.statusCode(),
                                    encodedBody);
        throw new RemoteSignatureException(message);
      }
      LOG.debug("Remote.augmentToken(uri={}, pk={}) call response code {}",
                tokenAugmentationUrl,
                sadPublicKey,
                response.statusCode());

      // The raw response body is the augmented token; nothing is parsed here.
      return response.body();
    }
    catch (InterruptedException e)
    {
      LOG.error(() -> String.format("Remote.augmentToken(uri=%s, pk=%s) interrupted",
                                    tokenAugmentationUrl,
                                    sadPublicKey),
                e);
      Thread.currentThread().interrupt();
      throw new RemoteSignatureException("interrupted token augmentation", e);
    }
    catch (Exception e)
    {
      LOG.error(() -> String.format("Remote.augmentToken(uri=%s, pk=%s) failed",
                                    tokenAugmentationUrl,
                                    sadPublicKey),
                e);
      throw new RemoteSignatureException("failed to augment token with SAD public key", e);
    }

  }

  /**
   * Perform the remote signature request.
   *
   * DTBS hash values from client => signature values from the server
   *
   * @return signatures
   */
  public static List<byte[]> remoteSign(URI remoteSignatureServiceUrl, byte[] sad, HttpClient httpClient)
  {
    try
    {
      // The SAD goes out as opaque DER bytes, and the answer is expected as JSON.
      var requestBuilder = HttpRequest.newBuilder(remoteSignatureServiceUrl)
                                      .header("Content-Type", "application/octet-stream")
                                      .header("Accept", "application/json")
                                      .POST(HttpRequest.BodyPublishers.ofByteArray(sad));
      var response = httpClient.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofByteArray());
      if (response.statusCode() != 200)
      {
        var encodedBody = response.body() != null ? Base64.getEncoder().encodeToString(response.body()) : null;
        var message = String.format("Remote.remoteSign(uri=%s) call response code %d response body %s",
                                    remoteSignatureServiceUrl,
                                    response.statusCode(),
                                    encodedBody);
        throw new RemoteSignatureException(message);
      }
      LOG.debug("Remote.remoteSign(uri={}) call response code {}", remoteSignatureServiceUrl, response.statusCode());

      // Reads a JSON array of Base64 strings, one byte array per entry, kept in the order the
      // server returns them.
      return List.of(json.readValue(response.body(), byte[][].class));
    }
    catch (InterruptedException e)
    {
      LOG.error(() -> String.format("Remote.remoteSign(uri=%s) interrupted", remoteSignatureServiceUrl), e);
      Thread.currentThread().interrupt();
      throw new RemoteSignatureException("interrupted signature operation", e);
    }
    catch (Exception e)
    {
      LOG.error(() -> String.format("Remote.remoteSign(uri=%s) failed", remoteSignatureServiceUrl), e);
      throw new RemoteSignatureException("failed to send remote signature request", e);
    }
  }

  /**
   * Request body for token augmentation; Lombok's generated getters and no-argument constructor
   * let Jackson read and write its two fields.
   */
  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  private static class TokenAugmentationRequest {
    byte[] idToken;
    byte[] sadPublicKey;
  }
}
