package de.drariren.signer.toolbox;

import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jcajce.io.OutputStreamFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;

/**
 * ContentSigner that signs with a java.security.Signature of the given
 * algorithm from the given provider.
 */
public class DefaultContentSigner implements ContentSigner {

    private final Signature signature;
    private final AlgorithmIdentifier algorithmIdentifier;

    /**
     *
     * @param signerKey
     *            the signer key
     * @param signatureAlgorithm
     *            algorithm, e.g. SHA256withRSA
     * @param signerKeyProviderName
     *            provider name
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     * @throws InvalidKeyException
     *             the invalid key exception
     */
    public DefaultContentSigner(PrivateKey signerKey, String signatureAlgorithm, String signerKeyProviderName) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {
	signature = Signature.getInstance(signatureAlgorithm, signerKeyProviderName);
	signature.initSign(signerKey);
	algorithmIdentifier = new DefaultSignatureAlgorithmIdentifierFinder().find(signatureAlgorithm);
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
	return algorithmIdentifier;
    }

    @Override
    public OutputStream getOutputStream() {
	return OutputStreamFactory.createStream(signature);
    }

    @Override
    public byte[] getSignature() {
	try {
	    return signature.sign();
	} catch (SignatureException e) {
	    throw new RuntimeOperatorException("signing failed: " + e.getMessage(), e);
	}
    }
}
