package de.drariren.signer.toolbox.remotesigning;

/**
 * Failure of a call to the ID provider, the key manager or the remote signature service.
 */
public class RemoteSignatureException extends RuntimeException
{

  private static final long serialVersionUID = 1L;

  public RemoteSignatureException(String message)
  {
    super(message);
  }

  public RemoteSignatureException(Throwable cause)
  {
    super(cause);
  }

  public RemoteSignatureException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
