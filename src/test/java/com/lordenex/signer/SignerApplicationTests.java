package com.lordenex.signer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lordenex.signer.controller.TestController;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.*;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.*;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.FileSystemResource;
import org.springframework.messaging.simp.stomp.*;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.*;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "signer.package-dir=target")
@ExtendWith(OutputCaptureExtension.class)
class SignerApplicationTests {
	/**
	 * Base URL of the external file service, used both as a download source and as an upload
	 * target.
	 */
	static final String FILES = "http://127.0.0.1:8090/files/";

	@Autowired
	TestRestTemplate rest;
	@LocalServerPort
	int port;

	@Test
	void startsListsCardsAndReader(CapturedOutput output) throws Exception {
		var request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/testP4")).header("Origin", "http://page").build();
		assertEquals("{\"certificates\":null}", HttpClient.newHttpClient().send(request, BodyHandlers.ofString()).body());
		// Sends one text frame to /logging; its "MESSAGE: log" line is checked in the captured
		// output below.
		new StandardWebSocketClient().doHandshake(new TextWebSocketHandler(), "ws://localhost:" + port + "/logging").get().sendMessage(new TextMessage("log"));
		assertEquals(get("/cards"), stomp("/app/cards", "", "/topic/cardsResponse"));
		assertTrue(get("/cards").contains("\"subject\":\"CN=Test Signer,O=Signer Test,C=TR\""));
		assertTrue(output.getOut().contains("Origin: http://page") && output.getOut().contains("MESSAGE: log"));
		// The ATR must be upper-case hex beginning with 3B, from the terminal named Virtual PCD 00
		// 00.
		assertTrue(get("/atr").matches(".*\"atr\":\"3B[0-9A-F]+\",\"terminal\":\"Virtual PCD 00 00\".*"));
		assertTrue(get("/exception").contains("deneme"));
		assertNotNull(new TestController().loadTestValidationPolicy());
	}

	@Test
	void signsKepWithTheRightPinOnly() throws Exception {
		String mime = "From: a@b.c\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\n\r\nMerhaba\r\n--b\r\nContent-Type: image/png\r\n\r\nek\r\n--b--\r\n";
		Path path = Files.createDirectories(Path.of("/home/user/Desktop/examplecorp")).resolve("b86a273d-0c8e-4ceb-8296-5020bf44177d");
		Files.writeString(path, mime);
		com.lordenex.signer.controller.Test.main(null);
		String signable = Files.readString(path.resolveSibling("signable2")), request = "{'document':{'mimeMessage':'" + encode(mime) + "'},";
		assertTrue(post("/signKepPaket", request + sign("p", "0000")).contains("CKR_PIN_INCORRECT"));
		String signed = new String(Base64.getDecoder().decode(field(post("/signKepPaket", request + sign("p", "1234")), "mimeMessage")));
		// Splitting on the boundary line gives the outer headers, then the signed part, then the
		// signature part with the closing boundary.
		String[] parts = signed.split("\r\n--" + field(signed, "boundary=") + "\r\n");
		assertTrue(parts[0].startsWith("From: a@b.c") && parts[0].contains("multipart/signed; protocol=\"application/pkcs7-signature\""));
		assertEquals(signable, parts[1]);
		// Takes the text between the part headers and the closing "--" as the Base64 detached
		// signature.
		verify(parts[2].split("\r\n\r\n|--")[1], signable);
	}

	@Test
	void uploadsSignsGivesBackAndDeletesFiles() throws Exception {
		String text = upload("metin"), other = upload("diğer");
		// The reply must be a JSON array of objects with at least two entries.
		assertTrue(stomp("/app/fileSign", "{'uuids':['" + text + "','" + other + "']," + sign("p", "1234"), "/topic/fileSignResponse").matches("\\[\\{.*},\\{.*}]"));
		verify(field(get("/fileSign/download/" + text), "content"), "metin");
		assertEquals(encode("metin"), field(get("/fileSign/downloadWithoutSign/" + text), "content"));
		assertTrue(get("/fileSign/getSignerList/" + text).contains("CN=Test Signer"));
		rest.delete("/fileSign/" + text);
		assertTrue(get("/fileSign/download/" + text).contains("Dosya bulunamadı") && get("/fileSign/download/" + other).contains("content"));
		rest.delete("/fileSign");
		assertTrue(get("/fileSign/download/" + other).contains("Dosya bulunamadı"));
	}

	@Test
	void signsUserAccountsAndLedgers() throws Exception {
		String request = "{'documents':[{'id':'d1','content':'ZDE='},{'id':'d2','content':'ZDI='}]," + sign("p", "1234");
		verify(field(post("/signUserAccount", request), "content"), "d1");
		String ledgers = stomp("/app/signLedger", request, "/topic/signLedgerResponse");
		assertTrue(ledgers.contains("\"id\":\"d2\""));
		// field returns the first match, so this verifies the signature for d1, the first
		// document.
		verify(field(ledgers, "content"), "d1");
		assertTrue(post("/signLedger", request.replace("ZDI=", "%")).contains("d2 numaralı defter okunamadı"));
		assertTrue(post("/signUserAccount", "{'documents':[]," + sign("p", "1234")).contains("\"status\":400"));
	}

	@Test
	void signsEYazismaDocumentsAndSavesPackages() throws Exception {
		String signedUrl = FILES + "signed" + port;
		rest.postForLocation(FILES + "e1", "e1");
		// The upload URL already carries ?a=1, so the service's query parameters must be appended
		// to it.
		String request = "{'documents':[{'downloadURL':'" + FILES + "e1','uploadURL':'" + signedUrl + "?a=1'}],'token':'t',";
		assertTrue(stomp("/app/eYazismaSign", request + sign("", "1234"), "/topic/eYazismaSignResponse").startsWith("Zaman damgasına ait bilgiler eksik"));
		assertNull(rest.getForObject(signedUrl, String.class));
		assertEquals("Başarılı", stomp("/app/eYazismaSign", request + sign("p", "1234"), "/topic/eYazismaSignResponse"));
		verify(Base64.getEncoder().encodeToString(rest.getForObject(signedUrl, byte[].class)), "e1");

		String saved = stomp("/app/edefter/download", "{'url':'" + FILES + "e1','fileName':'p.zip'}", "/topic/edefter/downloadresponse");
		assertEquals("e1", Files.readString(Path.of(field(saved, "path"))));
		assertTrue(stomp("/app/edefter/download", "{'url':'" + FILES + "yok','fileName':'y'}", "/topic/edefter/downloadresponse").contains("404"));
	}

	@Test
	void listsPrintersAndPrints() throws Exception {
		// Requires a printer named PDF; printing to a name that does not exist must return the
		// not-found message.
		assertTrue(get("/printers").contains("\"PDF\""));
		assertEquals("Başarılı", stomp("/app/print", "{'printerName':'PDF','content':'" + encode("yazı\n") + "'}", "/topic/printResponse"));
		assertEquals("Yazıcı bulunamadı: YOK", stomp("/app/print", "{'printerName':'YOK','content':''}", "/topic/printResponse"));
	}

	String get(String path) {
		return rest.getForObject(path, String.class);
	}

	String post(String path, String json) throws Exception {
		// Single quotes become double quotes, so test JSON values cannot contain apostrophes.
		return rest.postForObject(path, new ObjectMapper().readTree(json.replace('\'', '"')), String.class);
	}

	// a request's end: the card's certificate, the PIN and time-stamp settings
	String sign(String password, String pin) {
		// The serial comes from the live /cards listing, and field picks the first certificate
		// listed.
		return String.format("'selectedCertificate':{'serialNumber':'%s','pin':'%s'},'tsSettings':{'address':'http://127.0.0.1:8090/ts',"
				+ "'user':'u','password':'%s','algo':'SHA256'}}", field(get("/cards"), "serialNumber"), pin, password);
	}

	static String field(String text, String name) {
		// Captures the first quoted value after name; the quote and colon are optional, so
		// "uuid":"x" in JSON and boundary="b" in mail headers both match. When name is absent, the
		// whole text comes back unchanged.
		return text.replaceAll("(?s).*?" + name + "\"?:?\"([^\"]+)\".*", "$1");
	}

	String upload(String content) throws Exception {
		// Writes the text to a temp file, posts it as the multipart field "file", and returns the
		// uuid from the reply.
		var file = new FileSystemResource(Files.writeString(Files.createTempFile("dosya", ".txt"), content));
		return field(rest.postForObject("/fileSign", new LinkedMultiValueMap<>(Map.of("file", List.of(file))), String.class), "uuid");
	}

	// the answer on the topic, or the message on /topic/errors
	String stomp(String destination, String json, String topic) throws Exception {
		var answers = new LinkedBlockingQueue<String>();
		var handler = new StompSessionHandlerAdapter() {
			// Every payload is taken as raw bytes and decoded as UTF-8, so JSON and plain-text
			// replies both arrive as strings.
			public Type getPayloadType(StompHeaders headers) {
				return byte[].class;
			}

			public void handleFrame(StompHeaders headers, Object answer) {
				answers.add(new String((byte[]) answer, UTF_8));
			}
		};
		var client = new WebSocketStompClient(new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient()))));
		StompSession session = client.connect("ws://localhost:" + port + "/connect", handler).get();
		session.subscribe(topic, handler);
		session.subscribe("/topic/errors", handler);
		// Gives both subscriptions time to reach the broker before sending, so an early reply is
		// not lost.
		Thread.sleep(300);
		session.send(destination, json.replace('\'', '"').getBytes(UTF_8));
		// Returns the first reply from either topic, or null after 60 seconds.
		return answers.poll(60, TimeUnit.SECONDS);
	}

	/**
	 * Decodes with the MIME decoder, which skips line breaks found in mail bodies. A detached
	 * signature is rebuilt with the expected content first. Then it asserts the content, that the
	 * signature verifies with the embedded certificate, and that a time-stamp attribute is
	 * present.
	 */
	static void verify(String base64, String content) throws Exception {
		byte[] cms = Base64.getMimeDecoder().decode(base64);
		CMSSignedData signed = new CMSSignedData(cms);
		if (signed.isDetachedSignature())
			signed = new CMSSignedData(new CMSProcessableByteArray(content.getBytes()), cms);
		assertEquals(content, new String((byte[]) signed.getSignedContent().getContent()));
		SignerInformation signer = signed.getSignerInfos().iterator().next();
		var certificate = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
		assertNotNull(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
	}

	/**
	 * Base64 of the text's UTF-8 bytes, matching what the services decode.
	 */
	static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
	}
}
