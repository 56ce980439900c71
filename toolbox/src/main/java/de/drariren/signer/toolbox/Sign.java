package de.drariren.signer.toolbox;

import java.io.InputStream;
import java.security.cert.X509Certificate;

/**
 * Interface of every signing mechanism offered by the signer.
 *
 */
public interface Sign
{

  /**
   * Creates a qualified CAdES signature from the provided input stream.
   *
   * @param toBeSigned input data for the signature process
   * @return the CAdES signature
   * @exception Exception if signing fails
   */
  public InputStream signQualifiedCAdES(InputStream toBeSigned) throws Exception;

  /**
   * Cancels the ongoing signing process as soon as possible and frees all pending resources.
   */
  public void quit();

  /**
   * Declared again as abstract in AbstractSign, so every concrete signer must implement it.
   */
  public void reset();

  public X509Certificate signingCertificate();

}
