// Stand-in for the time-stamp server (/ts: RFC 3161, with a key made at start) and the document server
// (/files/: POST stores the body under its path, GET serves it). stubs/setup starts it on 127.0.0.1.
import com.sun.net.httpserver.*;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.*;
import java.util.*;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.*;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.tsp.*;

public class StubServer {
	public static void main(String[] args) throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500Name("CN=Stub TSA");
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
		long now = System.currentTimeMillis();
		// The certificate is self-signed with the key made at start, unlike a real time-stamp
		// authority's, which a separate authority issues. So tokens from this stub chain to no
		// outside root, and each restart gives a new key and certificate.
		X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86400000L),
				new Date(now + 3650 * 86400000L), name, keys.getPublic())
				.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
				.build(signer);
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(digests).build(signer, certificate),
				digests.get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), new ASN1ObjectIdentifier("1.2.3.4.1"));
		TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		Map<String, byte[]> files = new HashMap<>();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/ts", exchange -> {
			try {
				TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
				answer(exchange, 200, responses.generate(request, BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded());
			} catch (IOException | TSPException e) {
				answer(exchange, 400, String.valueOf(e.getMessage()).getBytes());
			}
		});
		server.createContext("/files/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(exchange.getRequestMethod())) {
				files.put(path, exchange.getRequestBody().readAllBytes());
				answer(exchange, 200, new byte[0]);
			} else {
				byte[] file = files.get(path);
				answer(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
			}
		});
		server.start();
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
