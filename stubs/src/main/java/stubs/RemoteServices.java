package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Stand-in for the three outside servers of remote signing, on plain HTTP at 127.0.0.1: the ID
 * provider (a sign-in service, plainly stood in: GET /auth/tls, POST /id-token/sad), the key manager
 * (GET /resources/certificates) and the remote signature service (POST /sign). Its two RSA signing
 * keys are made when it starts. Start: {@code RemoteServices <port>} (0 for any); it prints its base
 * URL.
 */
public class RemoteServices {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final SecureRandom random = new SecureRandom();
    private final Set<String> idTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> augmentedTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, KeyPair> keys = new LinkedHashMap<>();
    private final Map<String, X509Certificate> certificates = new LinkedHashMap<>();
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        System.out.println(start(Integer.parseInt(args[0])).baseUrl());
    }

    public static RemoteServices start(int port) throws IOException, GeneralSecurityException {
        return new RemoteServices(port);
    }

    private RemoteServices(int port) throws IOException, GeneralSecurityException {
        for (int i = 1; i <= 2; i++) {
            KeyPair keyPair = Certificates.rsaKeyPair();
            String keyId = UUID.randomUUID().toString();
            keys.put(keyId, keyPair);
            certificates.put(keyId, Certificates.issue(keyPair, "CN=Remote Signature Key " + i, "CN=Remote Signature CA"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/auth/tls", exchange -> answer(exchange, "GET", this::issueIdToken));
        server.createContext("/id-token/sad", exchange -> answer(exchange, "POST", this::augmentToken));
        server.createContext("/resources/certificates", exchange -> answer(exchange, "GET", this::listKeys));
        server.createContext("/sign", exchange -> answer(exchange, "POST", this::sign));
        server.start();
    }

    public URI baseUrl() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    private byte[] issueIdToken(HttpExchange exchange) throws IOException {
        byte[] id = new byte[16];
        random.nextBytes(id);
        byte[] token = new DERSequence(new DEROctetString(id)).getEncoded(ASN1Encoding.DER);
        idTokens.add(base64(token));
        return token;
    }

    private byte[] augmentToken(HttpExchange exchange) throws IOException, Refused {
        JsonNode request = JSON.readTree(exchange.getRequestBody());
        byte[] idToken = request.get("idToken").binaryValue();
        if (!idTokens.contains(base64(idToken))) {
            throw new Refused(403, "unknown ID token");
        }
        SubjectPublicKeyInfo sadPublicKey = SubjectPublicKeyInfo.getInstance(request.get("sadPublicKey").binaryValue());
        byte[] augmented = new DERSequence(new ASN1Encodable[] { ASN1Sequence.getInstance(idToken), sadPublicKey })
                .getEncoded(ASN1Encoding.DER);
        augmentedTokens.add(base64(augmented));
        return augmented;
    }

    private byte[] listKeys(HttpExchange exchange) throws IOException, GeneralSecurityException, Refused {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !augmentedTokens.contains(authorization.substring("Bearer ".length()))) {
            throw new Refused(401, "unknown token");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, X509Certificate> entry : certificates.entrySet()) {
            list.add(Map.of("keyId", entry.getKey(), "certificate", entry.getValue().getEncoded()));
        }
        return JSON.writeValueAsBytes(list);
    }

    private byte[] sign(HttpExchange exchange) throws IOException, GeneralSecurityException, Refused {
        ASN1Sequence sad = ASN1Sequence.getInstance(exchange.getRequestBody().readAllBytes());
        ASN1Sequence tbs = ASN1Sequence.getInstance(sad.getObjectAt(0));
        ASN1Sequence token = ASN1Sequence.getInstance(tbs.getObjectAt(0));
        if (!augmentedTokens.contains(base64(token.getEncoded(ASN1Encoding.DER)))) {
            throw new Refused(403, "unknown token");
        }
        byte[] sadPublicKey = token.getObjectAt(1).toASN1Primitive().getEncoded(ASN1Encoding.DER);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(sadPublicKey)));
        verifier.update(tbs.getEncoded(ASN1Encoding.DER));
        if (!verifier.verify(ASN1BitString.getInstance(sad.getObjectAt(1)).getOctets())) {
            throw new Refused(403, "bad SAD signature");
        }
        KeyPair key = keys.get(ASN1UTF8String.getInstance(tbs.getObjectAt(1)).getString());
        if (key == null) {
            throw new Refused(404, "unknown keyId");
        }
        AlgorithmIdentifier hashAlgorithm = AlgorithmIdentifier.getInstance(tbs.getObjectAt(2));
        List<byte[]> signatureValues = new ArrayList<>();
        for (ASN1Encodable hashValue : ASN1Sequence.getInstance(tbs.getObjectAt(3))) {
            // NONEwithRSA pads the DigestInfo as PKCS#1 v1.5 and signs it.
            Signature signer = Signature.getInstance("NONEwithRSA");
            signer.initSign(key.getPrivate());
            signer.update(new DigestInfo(hashAlgorithm, ASN1OctetString.getInstance(hashValue).getOctets())
                    .getEncoded(ASN1Encoding.DER));
            signatureValues.add(signer.sign());
        }
        return JSON.writeValueAsBytes(signatureValues);
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private interface Handler {
        byte[] handle(HttpExchange exchange) throws Exception;
    }

    private static void answer(HttpExchange exchange, String method, Handler handler) throws IOException {
        int status = 200;
        byte[] body;
        try {
            if (!method.equals(exchange.getRequestMethod())) {
                throw new Refused(405, "method not allowed");
            }
            body = handler.handle(exchange);
        } catch (Refused e) {
            status = e.status;
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        private final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
