/*
 * Signs KEP mail packages, over both STOMP and HTTP POST. The request carries a Base64 MIME
 * message, which MailSigner parses and reduces to the bytes to sign. KepSignService signs those
 * bytes with the selected certificate and time-stamp settings, and the signed MIME message is
 * returned Base64-encoded together with the original id and mail package.
 */
package com.lordenex.signer.controller;

import com.lordenex.signer.model.KepRequest;
import com.lordenex.signer.model.KepResult;
import com.lordenex.signer.model.TsSettings;
import com.lordenex.signer.mail.kep.MailSigner;
import com.lordenex.signer.service.KepSignService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureException;

@RestController("kepController")
public class KepController {

	private final Logger log = LoggerFactory.getLogger(KepController.class);

	@Autowired
	@Qualifier("kepSignService")
	private KepSignService kepSignService;

	/**
	 * The lock is static, so every instance shares it and all KEP signings in the JVM run one at a
	 * time.
	 */
	private static Object lock = new Object();	

	@MessageMapping("/signKepPaket")
	@SendTo("/topic/signKepPaketResponse")
	@PostMapping("/signKepPaket")
	public KepResult signKepPaket(@RequestBody KepRequest kepRequest) throws Exception {	
		// The whole decode, sign and encode sequence runs under the lock, so a second request
		// waits until the first has returned or thrown.
		synchronized (lock) {
			KepResult resultResponse = null;
			log.info("-----------IMZALANIYOR------------------->>>>");
			try {
				KepResult document = kepRequest.getDocument();
				log.info("{} Id li kayit imzalaniyor.", document.getId());
	
				// Invalid Base64 throws IllegalArgumentException, which the catch below does not
				// list, so it propagates unwrapped.
				byte[] mimeBytes = Base64.getDecoder().decode(document.getMimeMessage());
	
				MailSigner mailSigner = new MailSigner();
				// The MailSigner calls run in this order: load the message, take the signable
				// bytes, attach the signature computed over exactly those bytes, then build the
				// signed message.
				mailSigner.load(mimeBytes);
	
				byte[] signable = mailSigner.getSignable();
				mailSigner.setSignature(kepSignService.sign(signable, kepRequest.getSelectedCertificate(), kepRequest.getTsSettings()));
	
				MimeMessage signed = mailSigner.getSignedMessage();
	
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Writing to a byte array gives the full MIME form, which is then Base64-encoded
				// for the response.
				signed.writeTo(bos);
				byte[] signedArray = bos.toByteArray();
	
				resultResponse = new KepResult();
				resultResponse.setMimeMessage(Base64.getEncoder().encodeToString(signedArray));
				resultResponse.setId(document.getId());
				resultResponse.setMailPaket(document.getMailPaket());
				
			} catch (IOException | ESYAException | SignatureException | MessagingException | NoSuchAlgorithmException e) {
				// Checked failures from parsing, signing or serializing become a RuntimeException
				// whose message adds the cause's text after the prefix.
				throw new RuntimeException("İmza sırasında hata oluştu: " + e.getMessage(), e);
			} finally {
				// The closing marker is logged whether signing succeeds or fails.
				log.info("<<<<-------------------------------------");
			}
			// Reached only on success, after resultResponse has been built. Failures leave through
			// the throw above.
			return resultResponse;
		}
	}

	private boolean isValidTsSettings(TsSettings tsSettings) {
		if (tsSettings==null)
			return false;
		else if (tsSettings.getAddress()==null || tsSettings.getAddress().length() <=0)
			return false;
		else if (tsSettings.getUser()==null || tsSettings.getUser().length() <=0)
			return false;
		else if (tsSettings.getPassword()==null || tsSettings.getUser().length() <=0)
			return false;
		else if (tsSettings.getAlgo()==null || tsSettings.getAlgo().length() <=0)
			return false;
		else
			return true;
	}	
}
