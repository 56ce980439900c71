/*
 * Provides the shared base for signers: it owns a parent Swing frame and a static helper that
 * builds the ESS signing-certificate-v2 signed attribute for CMS. createSigningCertificateV2
 * hashes each X.509 certificate of a chain with SHA-256 into an ESSCertIDv2.
 * addSigningCertificateV2 then installs the resulting attribute as the signed-attribute generator
 * of a JcaSignerInfoGeneratorBuilder. Subclasses supply quit and reset, and may call dispose to
 * release the frame.
 */
package de.drariren.signer.toolbox;

import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.swing.ImageIcon;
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
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;

/**
 * Base class for qualified CAdES signatures of all kinds. Offers common functionality.
 *
 */
public abstract class AbstractSign implements Sign
{

  private static final Logger LOG = LogManager.getLogger(AbstractSign.class.getName());

  /**
   * Frame held for the signer's lifetime; dispose() releases it whether it was created here or
   * passed in.
   */
  private final JFrame parent;

  /**
   * Flag is true while a transaction is started.
   */
  protected boolean transactionStarted = false;

  public AbstractSign()
  {
    // Without a given parent a fresh frame is created, and its icon is set only when signer.png is
    // found by this class's class loader.
    this.parent = new JFrame();
    URL url = AbstractSign.class.getClassLoader().getResource("signer.png");
    if (url != null)
    {
      this.parent.setIconImage(new ImageIcon(url).getImage());
    }
  }

  public AbstractSign(JFrame parent)
  {
    this.parent = parent;
  }

  @Override
  public abstract void quit();

  @Override
  public abstract void reset();

  public static void addSigningCertificateV2(JcaSignerInfoGeneratorBuilder signerInfoGenerator,
                                                Certificate[] signerCertChain)
  {
    Attribute essCertIDv2Attribute = createSigningCertificateV2(signerCertChain);
    // A null result means encoding or the digest lookup failed; the builder then keeps its current
    // signed-attribute generator and gets no signing-certificate attribute.
    if (essCertIDv2Attribute != null)
    {
      ASN1EncodableVector v = new ASN1EncodableVector();
      v.add(essCertIDv2Attribute);
      AttributeTable attributeTable = new AttributeTable(v);
      // The table holds only this one attribute; DefaultSignedAttributeTableGenerator adds its
      // standard signed attributes around it.
      CMSAttributeTableGenerator cmsAttributeTableGenerator = new DefaultSignedAttributeTableGenerator(attributeTable);
      signerInfoGenerator.setSignedAttributeGenerator(cmsAttributeTableGenerator);
    }
  }

  public static Attribute createSigningCertificateV2(Certificate... x509cert)
  {
    // A null or empty chain fails at once with IllegalArgumentException, while encoding failures
    // yield null instead.
    if (x509cert == null || x509cert.length == 0)
    {
      throw new IllegalArgumentException("Certificate chain null or empty.");
    }
    String digestAlgorithmName = "SHA256";
    // SHA-256 OID with absent parameters, matching the digest that MessageDigest computes below.
    AlgorithmIdentifier digestAlgorithmIdentifier = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
    try
    {
      MessageDigest md = MessageDigest.getInstance(digestAlgorithmName);
      ESSCertIDv2[] essCertIds = new ESSCertIDv2[x509cert.length];
      for (int i = 0; i < x509cert.length; i++)
      {
        if (x509cert[i] instanceof X509Certificate)
        {
          byte[] cert = x509cert[i].getEncoded();
          // digest() also resets md, so one instance serves each certificate in turn; a chain of
          // three X.509 certificates yields three entries in chain order.
          byte[] digest = md.digest(cert);
          essCertIds[i] = new ESSCertIDv2(digestAlgorithmIdentifier, digest);
        }
      }
      SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(essCertIds);
      return new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(signingCertificateV2));
    }
    catch (CertificateEncodingException e)
    {
      LOG.debug(e.getMessage());
    }
    catch (NoSuchAlgorithmException e)
    {
      LOG.debug(e.getMessage());
    }
    return null;
  }

  /**
   * Disposes the parent frame. Only implementations are allowed to call this.
   */
  protected void dispose()
  {
    this.parent.dispose();
  }

}
