/*
 * Provides the steps of a remote document flow: download a document with a bearer token, sign it
 * with the card as encapsulated CMS, and upload the signed bytes to the item's upload URL. The
 * upload adds user identifiers as query parameters. Callers run these steps in that order; the
 * service keeps no state between them.
 */
package com.lordenex.signer.service;

import com.lordenex.signer.model.*;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.springframework.beans.factory.annotation.*;
import org.springframework.http.*;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;

@Service("digikentSignService")
public class DigikentSignService {

	@Autowired
	@Qualifier("certificateService")
	private CertificateService certificateService;

	private final RestTemplate restTemplate = new RestTemplate();

	public byte[] downloadDocument(String url, String token) {
		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(token);
		// Returns the raw response body; with RestTemplate's default error handling, an error
		// status throws instead.
		return restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getBody();
	}

	public byte[] signDocument(byte[] document, EYazismaRequest request) throws ESYAException, SignatureException, SmartCardException {
		try {
			return certificateService.sign(document, true, request.getSelectedCertificate(), request.getTsSettings());
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new SignatureException("İmza oluşturulamadı: " + e.getMessage(), e);
		}
	}

	public void uploadSignedDocument(byte[] signed, DocumentItem documentItem, String ihr1personelId, String currentUser) {
		// queryParam appends to any query the upload URL already has; for example, x?a=1 becomes
		// x?a=1&ihr1personelId=7&currentUser=u.
		restTemplate.postForLocation(UriComponentsBuilder.fromHttpUrl(documentItem.getUploadURL())
				.queryParam("ihr1personelId", ihr1personelId).queryParam("currentUser", currentUser).build().toUri(), signed);
	}
}
