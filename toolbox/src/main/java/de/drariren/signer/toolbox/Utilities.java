package de.drariren.signer.toolbox;

import de.bos_bremen.algorithm_catalog.AlgorithmCatalog;
import de.bos_bremen.ci.BSource;
import de.bos_bremen.ci.Hex;
import de.bos_bremen.ci.asn1.ParseException;
import de.bos_bremen.ci.asn1.x509.Certificate;
import de.bos_bremen.ci.asn1.x509.Name;
import de.bos_bremen.commons.net.http.AbstractTransportFactory;
import de.bos_bremen.gov2.jca_provider.OCFProvider;
import de.bos_bremen.vii.VIIRequest;
import de.drariren.jce.provider.random.GovSecureRandomProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * <p>
 * The Class Utilities.
 */
public class Utilities {

    /**
     * Returned for a certificate authority from the advanced issuer list.
     */
    public static final int QUALITY_ADVANCED = 0;
    /**
     * Returned for a certificate authority from the qualified issuer list.
     */
    public static final int QUALITY_QUALIFIED = 1;
    /**
     * Returned for a certificate authority from the accredited issuer list.
     */
    public static final int QUALITY_ACCREDITED = 2;
    /**
     * Returned if certificate is invalid.
     */
    public static final int CERTFIFCATE_INVALID = -2;

    /**
     * Contains the project version.
     * <p>
     * This field is populated by the SCM. Do not edit or change content.
     */
    public static final String CVS_VERSION = "$Name:  $";

    private static final Logger LOG = LogManager.getLogger(Utilities.class.getName());

    private static final String DATE_PATTERN = "E, dd.MM.yyyy HH:mm:ss";

    private static final Map<Name, Integer> states = new HashMap< >();

    /**
     * Gets the name of the used security provider.
     *
     * @return the security provider's name
     */
    public static String getSecurityProviderName() {
	return GovSecureRandomProvider.PROVIDER_NAME;
    }

    /**
     * Gets the current component version.
     *
     * @return component version
     */
    public static String getComponentVersion() {
	// strips the "$Name: " prefix and the " $" suffix of the SCM tag
	if (CVS_VERSION.length() <= 9) {
	    return "Untagged Version";
	} else {
	    return CVS_VERSION.substring(7, CVS_VERSION.length() - 2);
	}
    }

    /**
     * Gets the component name.
     *
     * @return the component name
     */
    public static String getComponentName() {
	return "Signer Toolbox";
    }

    /**
     * Logs informations about the software build and used libraries with log level info.
     *
     */
    public static void logInformations() {
	LOG.info("");
	LOG.info("+++++++++++++++++++++++++ Information +++++++++++++++++++++++++");
	LOG.info("+++");
	LOG.info("+++ Application: " + getComponentName());
	LOG.info("+++ CVS-Tag/Version: " + getComponentVersion());
	LOG.info("+++");
	Provider app = Security.getProvider(getSecurityProviderName());
	if (app != null) {
	    LOG.info("+++ Drariren Crypto Provider: " + app.getName());
	    LOG.info("+++ SecurityProvider Info : " + app.getInfo());
	    LOG.info("+++");
	}
	Provider bc = Security.getProvider("BC");
	if (bc != null) {
	    LOG.info("+++ Drariren Crypto Provider: " + bc.getName());
	    LOG.info("+++ SecurityProvider Info : " + bc.getInfo());
	    LOG.info("+++");
	}
	Provider ocf = Security.getProvider("OCF");
	if (ocf != null) {
	    LOG.info("+++ MCARD : " + ocf.getName());
	    LOG.info("+++ CVS-Tag/Version : " + ((OCFProvider) ocf).getComponentVersion());
	    LOG.info("+++");
	}
	LOG.info("+++ Transport: " + AbstractTransportFactory.getComponentName());
	LOG.info("+++ CVS-Tag/Version: " + AbstractTransportFactory.getComponentVersion());
	LOG.info("+++");
	LOG.info("+++ " + Hex.getComponentName());
	LOG.info("+++ CVS-Tag/Version: " + Hex.getComponentVersion());
	LOG.info("+++");
	LOG.info("+++ " + VIIRequest.getComponentName());
	LOG.info("+++ CVS-Tag/Version: " + VIIRequest.getComponentVersion());
	LOG.info("+++");
	LOG.info("+++ AlgorithmCatalog");
	LOG.info("+++ CVS-Tag/Version: " + AlgorithmCatalog.getPolicyIssueDate());
	LOG.info("+++");
	LOG.info("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
	LOG.info("");
	Provider[] providers = Security.getProviders();

	for (Provider provider : providers) {
	    LOG.info("Provider: " + provider);
	}
	LOG.info("----------------------------");
    }

    /**
     * Copies the content into the OutputStream.
     *
     * @param inputStream
     *            the toBeSignedContentStream
     * @param signedContent
     *            the output stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public static void handleContent(InputStream inputStream, final OutputStream signedContent) throws IOException {

	byte[] buffer = new byte[4 * 1024];
	int r = 0;
	try (InputStream is = inputStream) {
	    while ((r = is.read(buffer)) > 0) {
		signedContent.write(buffer, 0, r);
	    }
	}
    }

    /**
     * Formats the date to a specific format.
     *
     * @param date
     *            as Date
     * @return String
     */
    public static String formatDate(Date date) {
	return formatDate(date, DATE_PATTERN);
    }

    /**
     *
     * @param date
     *            as Date
     * @param datePattern
     *            as String
     * @return String
     */
    public static String formatDate(Date date, String datePattern) {
	if (date == null) {
	    return null;
	}
	try {
	    return new SimpleDateFormat(datePattern).format(date);
	} catch (Exception ex) {
	    LOG.warn("can't format long to date string : \"" + date + "\"", ex);
	    return date.toString();
	}
    }

    /**
     * Checks a certificate for authorization against a list of state signed
     * certificates.
     *
     * @param cert
     *            as Certificate
     * @return int QUALITY_ADVANCED, QUALITY_ACCREDITED, QUALITY_QUALIFIED, or
     *         -1 if the issuer is unknown
     * @throws ParseException
     *             on parse error
     * @throws KeyStoreException
     *             on key store error
     * @throws NoSuchProviderException
     *             no such provider
     * @throws NoSuchAlgorithmException
     *             no such algorithm
     * @throws CertificateException
     *             certificate exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public static int check(Certificate cert) throws ParseException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {
	Map<Name, Integer> states = getStates();
	if (states.containsKey(cert.getIssuer())) {
	    return states.get(cert.getIssuer());
	} else {
	    return -1;
	}
    }

    private static Map<Name, Integer> getStates() throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {
	if (states.isEmpty()) {
	    char[] pin = "123456".toCharArray();
	    KeyStore keyStore = null;
	    InputStream in = Utilities.class.getResourceAsStream("/issuers/issuerAdvanced.p12");
	    if (in != null) {
		try {
		    keyStore = KeyStore.getInstance("PKCS12", getSecurityProviderName());
		    keyStore.load(in, pin);
		} finally {
		    try {
			in.close();
		    } catch (IOException ex) {
			LOG.debug("");
		    }
		}
		Enumeration<String> e = keyStore.aliases();
		while (e.hasMoreElements()) {
		    try {
			Certificate c = Certificate.forX509(keyStore.getCertificate(e.nextElement()));
			states.put(c.getSubject(), QUALITY_ADVANCED);
		    } catch (ParseException ex) {
			LOG.debug("", ex);
		    }
		}
	    }
	    in = Utilities.class.getResourceAsStream("/issuers/issuerQualified.p12");
	    if (in != null) {
		try {
		    keyStore = KeyStore.getInstance("PKCS12", getSecurityProviderName());
		    keyStore.load(in, pin);
		} finally {
		    try {
			in.close();
		    } catch (IOException ex) {
			LOG.debug("");
		    }
		}
		Enumeration<String> e = keyStore.aliases();
		while (e.hasMoreElements()) {
		    try {
			Certificate c = Certificate.forX509(keyStore.getCertificate(e.nextElement()));
			states.put(c.getSubject(), QUALITY_QUALIFIED);
		    } catch (ParseException ex) {
			LOG.debug("", ex);
		    }
		}
	    }
	    in = Utilities.class.getResourceAsStream("/issuers/issuerAccredited.p12");
	    if (in != null) {
		try {
		    keyStore = KeyStore.getInstance("PKCS12", getSecurityProviderName());
		    keyStore.load(in, pin);
		} finally {
		    try {
			in.close();
		    } catch (IOException ex) {
			LOG.debug("");
		    }
		}
		Enumeration<String> e = keyStore.aliases();
		while (e.hasMoreElements()) {
		    try {
			Certificate c = new Certificate(new BSource(keyStore.getCertificate(e.nextElement()).getEncoded()));
			states.put(c.getSubject(), QUALITY_ACCREDITED);
		    } catch (ParseException ex) {
			LOG.debug("", ex);
		    }
		}
	    }
	}
	return states;
    }

    /**
     * Writes the InputStream into a file.
     *
     * @param inputStream
     *            stream
     * @param file
     *            the file
     * @return boolean
     */
    public static boolean streamToFile(InputStream inputStream, File file) {
	if (inputStream == null) {
	    return false;
	}
	File parentFolder = file.getParentFile();
	if (parentFolder != null && !parentFolder.exists() && !parentFolder.mkdirs()) {
	    return false;
	}

	FileOutputStream fos = null;
	try {
	    fos = new FileOutputStream(file);
	    byte[] buffer = new byte[8192];
	    int readBytes = inputStream.read(buffer);
	    while (readBytes != -1) {
		fos.write(buffer, 0, readBytes);
		readBytes = inputStream.read(buffer);
	    }
	} catch (IOException ex) {
	    LOG.info("", ex);
	    return false;
	} finally {
	    try {
		inputStream.close();
	    } catch (IOException ex) {
		LOG.error("", ex);
	    }
	    if (fos != null) {
		try {
		    fos.close();
		} catch (Exception ex) {
		    LOG.error("", ex);
		}
	    }
	}
	return true;
    }

    /**
     * Check.
     *
     * @param cert
     *            the X509Certificate
     * @return int
     * @throws ParseException
     *             on parse error
     * @throws KeyStoreException
     *             on key store error
     * @throws NoSuchProviderException
     *             no such provider
     * @throws NoSuchAlgorithmException
     *             no such algorithm
     * @throws CertificateException
     *             certificate exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public int check(X509Certificate cert) throws ParseException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {
	Certificate certificate = Certificate.forX509(cert);
	return check(certificate);
    }
}
