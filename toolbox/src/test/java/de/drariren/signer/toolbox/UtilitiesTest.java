/*
 * Tests the Utilities helpers. Issuer lookup must map issuer names to the three quality levels or
 * -1, through both check overloads. streamToFile must create missing parent folders, copy the
 * bytes exactly and return false for a null stream. formatDate must apply the given pattern and
 * pass null through.
 */
package de.drariren.signer.toolbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bos_bremen.ci.asn1.x509.Certificate;
import de.drariren.jce.provider.random.GovSecureRandomProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Certificates;

class UtilitiesTest {

    @Test
    void checkFindsTheIssuerList() throws Exception {
	// Utilities loads the issuer keystores with KeyStore.getInstance("PKCS12",
	// getSecurityProviderName()), which names this provider; without it the lookup fails with
	// NoSuchProviderException.
	Security.addProvider(new GovSecureRandomProvider());
	// Each issuer name must match a certificate subject in the matching issuers keystore resource;
	// a name found in none of them yields -1.
	Map<String, Integer> expected = Map.of("CN=Placeholder Advanced CA", Utilities.QUALITY_ADVANCED,
		"CN=Placeholder Qualified CA", Utilities.QUALITY_QUALIFIED,
		"CN=Placeholder Accredited CA", Utilities.QUALITY_ACCREDITED,
		"CN=Unknown CA", -1);
	for (Map.Entry<String, Integer> entry : expected.entrySet()) {
	    X509Certificate certificate = Certificates.issue(Certificates.rsaKeyPair(), "CN=Signer", entry.getKey());
	    assertEquals(entry.getValue(), new Utilities().check(certificate), entry.getKey());
	    // The static overload is checked on the same certificate, so both entry points must agree
	    // on every entry.
	    assertEquals(entry.getValue(), Utilities.check(Certificate.forX509(certificate)), entry.getKey());
	}
    }

    @Test
    void streamToFileMakesParentFolders(@TempDir Path folder) throws Exception {
	File file = folder.resolve("a/b/out.bin").toFile();
	// The zero byte in the middle checks that the copy keeps every byte exactly.
	byte[] content = { 1, 0, 2, 3 };
	assertTrue(Utilities.streamToFile(new ByteArrayInputStream(content), file));
	assertArrayEquals(content, Files.readAllBytes(file.toPath()));
	// A null stream returns false before the file is opened.
	assertFalse(Utilities.streamToFile(null, file));
    }

    @Test
    void formatDate() {
	// GregorianCalendar months start at zero, so month 11 is formatted by "MM" as "12".
	assertEquals("17.12.2026", Utilities.formatDate(new GregorianCalendar(2026, 11, 17).getTime(), "dd.MM.yyyy"));
	assertNull(Utilities.formatDate(null, "dd.MM.yyyy"));
    }
}
