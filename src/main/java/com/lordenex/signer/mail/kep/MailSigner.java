/*
 * Turns a MIME mail into an S/MIME multipart/signed message through calls that must come in order.
 * load parses the bytes, and getSignable builds the body part to sign and returns its exact bytes.
 * setSignature then takes a detached PKCS#7 signature over those bytes, and getSignedMessage wraps
 * the part and the signature together. State is held in fields between calls, so one instance
 * handles one message at a time.
 */
package com.lordenex.signer.mail.kep;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.activation.DataHandler;
import javax.mail.*;
import javax.mail.internet.*;
import javax.mail.util.ByteArrayDataSource;

public class MailSigner {
	private MimeMessage message;
	private MimeBodyPart signablePart;
	private byte[] signature;

	public void load(byte[] mimeBytes) throws MessagingException {
		message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mimeBytes)) {
			@Override
			protected void updateMessageID() {
				// the signed message keeps the message's own Message-ID
			}
		};
	}

	public byte[] getSignable() throws MessagingException, IOException {
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		// Only the content headers move into the signed part; From, To and the other outer headers
		// stay on the message itself.
		Enumeration<String> headers = message.getMatchingHeaderLines(new String[] {"Content-Type", "Content-Transfer-Encoding"});
		while (headers.hasMoreElements())
			part.write((headers.nextElement() + "\r\n").getBytes(StandardCharsets.US_ASCII));
		part.write("\r\n".getBytes(StandardCharsets.US_ASCII));
		// The raw stream keeps the body in its transfer-encoded form, so the signed part carries
		// the body bytes unchanged.
		message.getRawInputStream().transferTo(part);
		signablePart = new MimeBodyPart(new ByteArrayInputStream(part.toByteArray()));

		ByteArrayOutputStream signable = new ByteArrayOutputStream();
		// The returned bytes are serialised from signablePart, the same object later put into the
		// multipart, so the signature covers what is sent.
		signablePart.writeTo(signable);
		return signable.toByteArray();
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public MimeMessage getSignedMessage() throws MessagingException {
		MimeBodyPart signaturePart = new MimeBodyPart();
		signaturePart.setDataHandler(new DataHandler(new ByteArrayDataSource(signature, "application/pkcs7-signature; name=smime.p7s")));
		signaturePart.setFileName("smime.p7s");
		MimeMultipart signed = new MimeMultipart("signed; protocol=\"application/pkcs7-signature\"; micalg=sha-256");
		signed.addBodyPart(signablePart);
		signed.addBodyPart(signaturePart);
		message.setContent(signed);
		// The outer message now holds the multipart, so the body's former transfer-encoding header
		// no longer describes it.
		message.removeHeader("Content-Transfer-Encoding");
		message.saveChanges();
		return message;
	}
}
