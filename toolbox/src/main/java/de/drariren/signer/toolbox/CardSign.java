package de.drariren.signer.toolbox;

import de.bos_bremen.basecard.common.crypto.Algorithm;
import de.bos_bremen.basecard.common.crypto.CardExecutionParameterSpec;
import de.bos_bremen.basecard.common.crypto.UsageRelated;
import de.bos_bremen.gov2.jca_provider.OCFPrivateKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JFrame;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public class CardSign extends AbstractSign {

    private static final Logger LOG = LogManager.getLogger(CardSign.class.getName());
    private OCFPrivateKey key;
    private String alias = null;
    private KeyStore keyStore;

    public CardSign() {
	// AbstractSign creates the frame, which quit disposes.
	super();
    }

    /**
     *
     * @param parent
     *            A JFrame
     */
    public CardSign(JFrame parent) {
	// quit disposes this frame as well, even though it was passed in.
	super(parent);
    }

    /**
     * Adds the attribute SigningCertificateV2 to the CMS signature. The
     * SigningCertificateV2 attribute is only added if it could be created.
     * 
     * @param signerInfoGenerator
     *            the SignerInfoGeneratorBuilder
     * @param signerCertChain
     *            to be included signer certificate chain
     */
    public static void addSigningCertificateV2(JcaSignerInfoGeneratorBuilder signerInfoGenerator, Certificate[] signerCertChain) {
	// Add SigningCertificateV2 attribute
	Attribute essCertIDv2Attribute = createSigningCertificateV2(signerCertChain);
	// On null the builder keeps its default signed attributes, and the signature is still produced
	// without SigningCertificateV2.
	if (essCertIDv2Attribute != null) {

	    ASN1EncodableVector v = new ASN1EncodableVector();
	    v.add(essCertIDv2Attribute);
	    AttributeTable attributeTable = new AttributeTable(v);
	    CMSAttributeTableGenerator cmsAttributeTableGenerator = new DefaultSignedAttributeTableGenerator(attributeTable);
	    // This replaces the builder's signed attribute generator. The default generator still adds
	    // its standard attributes next to the given table.
	    signerInfoGenerator.setSignedAttributeGenerator(cmsAttributeTableGenerator);
	}
    }

    /**
     * Creates the SigningCertificateV2 attribute holding the SHA-256 hashes of
     * the given X.509 certificates.
     * 
     * @param x509cert
     *            The X.509 signing certificate, or signing certificate chain
     * @return ASN1Attribute The SigningCertificateV2 attribute, or
     *         {@code null} on error
     * @throws IllegalArgumentException
     *             if the certificate chain is null or empty
     */
    public static Attribute createSigningCertificateV2(Certificate... x509cert) {
	if (x509cert == null || x509cert.length == 0) {
	    throw new IllegalArgumentException("Certificate chain null or empty.");
	}
	String digestAlgorithmName = "SHA256";
	// Must name the same algorithm as digestAlgorithmName above.
	AlgorithmIdentifier digestAlgorithmIdentifier = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
	try {
	    MessageDigest md = MessageDigest.getInstance(digestAlgorithmName);
	    // There is one ESSCertIDv2 per chain entry, in chain order, so entry 0 refers to the
	    // signing certificate.
	    ESSCertIDv2[] essCertIds = new ESSCertIDv2[x509cert.length];
	    for (int i = 0; i < x509cert.length; i++) {
		if (x509cert[i] instanceof X509Certificate) {
		    byte[] cert = x509cert[i].getEncoded();
		    // digest(byte[]) resets the MessageDigest, so the same instance serves every
		    // certificate.
		    byte[] digest = md.digest(cert);
		    essCertIds[i] = new ESSCertIDv2(digestAlgorithmIdentifier, digest);
		}
	    }

	    SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(essCertIds);
	    return new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(signingCertificateV2));
	} catch (CertificateEncodingException e) {
	    LOG.debug(e.getMessage());
	} catch (NoSuchAlgorithmException e) {
	    LOG.debug(e.getMessage());
	}
	// Reached only when a certificate cannot be encoded or SHA-256 is unavailable.
	return null;
    }

    /**
     *
     * @param key
     *            an OCFPrivateKey
     * @param alias
     *            as string
     */
    public void setKey(OCFPrivateKey key, String alias) {
	// end the previous key's card transaction before its flag is overwritten
	endTransaction();
	this.key = key;
	this.alias = alias;
	try {
	    this.keyStore = KeyStore.getInstance("OCF");
	    keyStore.load(null, null);
	} catch (Exception ex) {
	    // The exception is only logged, so getKeyStore may return a store that was never loaded.
	    LOG.error("", ex);
	}
	// for transient cache, start one card transaction
	beginTransaction();
    }

    /**
     *
     * @return KeyStore
     */
    public KeyStore getKeyStore() {
	return keyStore;
    }

    /**
     *
     * @return alias
     */
    public String getAlias() {
	return alias;
    }

    public void reset() {
	LOG.info("");
	// Without a key, reset does nothing and alias is kept.
	if (key == null) {
	    return;
	}
	// end transaction -> clears card cache and removes card pin?
	endTransaction();
	// TODO This prevent from signing again without a new card transaction
	alias = null;
    }

    private void beginTransaction() {
	if (key != null) {
	    // The result is kept so that endTransaction is passed the same flag.
	    transactionStarted = key.getCardService().beginTransaction();
	}
    }

    private void endTransaction() {
	if (key != null) {
	    try {
		key.getCardService().endTransaction(transactionStarted);
	    } finally {
		// Cleared in finally so that a failing endTransaction does not leave the flag set for the
		// next key.
		transactionStarted = false;
	    }
	}
    }

    public void quit() {
	LOG.info("");
	// end transaction -> clears card cache and removes card pin?
	endTransaction();
	// TODO remove! This prevent from signing again without a new card
	// transaction
	alias = null;
	dispose();
    }

    /**
     *
     * @return the X.509 certificate of the key given to setKey
     */
    @Override
    public X509Certificate signingCertificate() {
	return key.getOCFCertificatInfo().getX509Certificate();
    }

    /**
     * Sign with key and selected data group.
     *
     *
     * @param toBeSignedContentStream
     * @return FileInputStream signed file
     * @throws Exception
     */
    public synchronized InputStream signQualifiedCAdES(InputStream toBeSignedContentStream) throws Exception {
	// A key and an alias from setKey are both required. Because reset and quit set alias to null,
	// signing throws after them until setKey is called again.
	if (alias == null || key == null) {
	    throw new IllegalAccessException("key or alias is null");
	}
	PrivateKey signerKey = key;
	// The chain holds only the card's own certificate, so no intermediates are embedded.
	Certificate[] signerCertChain = { key.getOCFCertificatInfo().getX509Certificate() };
	String signatureAlgorithm = getAlgorithm(key);

	File file = signCMS(toBeSignedContentStream, signatureAlgorithm, signerKey, "OCF", signerCertChain);
	return new FileInputStream(file);
    }

    private String getAlgorithm(OCFPrivateKey key) {
	Algorithm<OCFPrivateKey, ?> recommendedAlgorithm = key.getRecommendedAlgorithm(UsageRelated.Usage.SIGNATURE);
	CardExecutionParameterSpec algorithmParameterSpec = recommendedAlgorithm.getAlgorithmParameterSpec();
	String algorithmName = algorithmParameterSpec.getAlgorithmName();
	LOG.info("algorithmName: " + algorithmName);
	return algorithmName;
    }

    /**
     * Creates a CMS signed file.
     *
     * @see org.bouncycastle.cms.CMSSignedDataStreamGenerator
     *
     * @param toBeSignedContentStream
     *            the content to be signed
     * @param signatureAlgorithm
     *            algorithm
     * @param signerKey
     *            the signer key
     * @param signerKeyProviderName
     *            provider name
     * @param signerCertChain
     *            the signer certificate and chain
     * @return signed file
     * @throws OperatorCreationException
     *             the operator creation exception
     * @throws CertificateEncodingException
     *             the certificate encoding exception
     * @throws CMSException
     *             the CMS exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws InvalidKeyException
     *             the invalid key exception
     * @throws NoSuchAlgorithmException
     *             the no such algorithm exception
     * @throws NoSuchProviderException
     *             the no such provider exception
     */
    private File signCMS(InputStream toBeSignedContentStream, String signatureAlgorithm, PrivateKey signerKey, String signerKeyProviderName, Certificate... signerCertChain)
	    throws OperatorCreationException, CertificateEncodingException, CMSException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {

	CMSSignedDataStreamGenerator gen = new CMSSignedDataStreamGenerator();
	ContentSigner contentSigner = new DefaultContentSigner(signerKey, signatureAlgorithm, signerKeyProviderName);
	JcaDigestCalculatorProviderBuilder digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder();
	JcaSignerInfoGeneratorBuilder signerInfoGenerator = new JcaSignerInfoGeneratorBuilder(digestCalculatorProvider.build());

	// Add the SigningCertificateV2 attribute to the signed attributes
	addSigningCertificateV2(signerInfoGenerator, signerCertChain);

	// Element 0 must be the signing certificate and an X509Certificate. An empty chain never gets
	// here, because the call above throws IllegalArgumentException first.
	gen.addSignerInfoGenerator(signerInfoGenerator.build(contentSigner, (X509Certificate) signerCertChain[0]));
	Store certs = new JcaCertStore(Collections.unmodifiableList(Arrays.asList(signerCertChain)));
	gen.addCertificates(certs);

	// The signedContent.close() needs to be within the FileOutputStream
	// lifetime.

	File f = File.createTempFile("signedFile", ".p7s");
	// The file is deleted at JVM exit, so the returned stream must be read before then.
	f.deleteOnExit();

	FileOutputStream fos = new FileOutputStream(f);
	try {
	    // The false flag makes the signature detached: the .p7s holds signer info, certificates
	    // and signed attributes but not the content itself.
	    OutputStream signedContent = gen.open(fos, false);

	    // The caller's stream is always consumed and closed here, whether or not copying fails.
	    try (InputStream is = toBeSignedContentStream) {
		Utilities.handleContent(is, signedContent);
	    }

	    // Closing the generator stream writes the signer info into fos, so it has to come before
	    // fos is closed.
	    signedContent.close();
	} finally {
	    fos.close();
	}

	return f;
    }
}
