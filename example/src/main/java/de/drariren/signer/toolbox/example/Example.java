/*
 * Signs one file in two ways. First, CardSign makes a detached CAdES signature with a card key and
 * writes it next to the file with the suffix .p7s. Second, the program logs in at the server given
 * as the first argument, hashes the file with SHA-256 and has the first listed remote key sign
 * that hash. Both providers are registered before any key is made or used.
 */
package de.drariren.signer.toolbox.example;

import de.bos_bremen.gov2.jca_provider.OCFPrivateKey;
import de.bos_bremen.gov2.jca_provider.OCFProvider;
import de.drariren.jce.provider.random.GovSecureRandomProvider;
import de.drariren.signer.toolbox.CardSign;
import de.drariren.signer.toolbox.Utilities;
import de.drariren.signer.toolbox.remotesigning.HashAlgorithm;
import de.drariren.signer.toolbox.remotesigning.IdProvider;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Uses the toolbox as a calling application does. Arguments: the base URL of a running server
 * stand-in (stubs.RemoteServices) and the file to sign.
 */
public class Example {

    public static void main(String[] args) throws Exception {
	URI baseUrl = URI.create(args[0]);
	File file = new File(args[1]);

	// This must come before setKey, which asks KeyStore for the type "OCF", and before signing,
	// which passes "OCF" as the provider name.
	Security.addProvider(new OCFProvider());
	Security.addProvider(new GovSecureRandomProvider());
	Utilities.logInformations();

	OCFPrivateKey cardKey = new OCFPrivateKey("CN=Example Signer", "CN=Placeholder Qualified CA");
	System.out.println("Issuer check: " + new Utilities().check(cardKey.getOCFCertificatInfo().getX509Certificate()));

	CardSign cardSign = new CardSign();
	// setKey also begins a card transaction, which quit ends below. A null alias here would make
	// signQualifiedCAdES throw IllegalAccessException.
	cardSign.setKey(cardKey, "signature key");
	File signatureFile = new File(file.getPath() + ".p7s");
	// The returned stream reads a temporary file that is deleted at JVM exit, so it is copied out
	// here. signQualifiedCAdES also closes the FileInputStream it is given.
	Utilities.streamToFile(cardSign.signQualifiedCAdES(new FileInputStream(file)), signatureFile);
	System.out.println("CAdES signature: " + signatureFile + " (" + signatureFile.length() + " bytes) by "
		+ cardSign.signingCertificate().getSubjectX500Principal());
	// quit ends the transaction, sets the alias to null and calls dispose, so cardSign cannot sign
	// again until setKey is called.
	cardSign.quit();

	var remoteSigner = new IdProvider(baseUrl).loginForRemoteSignature(SSLContext.getDefault(), URI.create(baseUrl + "/sign"));
	// Only the first listed key is used. An empty list makes get(0) throw
	// IndexOutOfBoundsException.
	var key = remoteSigner.listKeys(baseUrl).get(0);
	// The whole file is read into memory, and only this digest is sent to be signed. It must match
	// HashAlgorithm.SHA256 on the next line.
	byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
	byte[] signatureValue = remoteSigner.sign(HashAlgorithm.SHA256, key, List.of(hash)).get(0);
	System.out.println("Remote key " + key.getKeyId() + " signed: " + Base64.getEncoder().encodeToString(signatureValue));
    }
}
