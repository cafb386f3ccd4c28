/*
 * Signs lists of Base64 documents with the card and returns one encapsulated CMS signature per
 * document, in input order. The ledger path first checks that every entry decodes, so a bad entry
 * stops the batch before any card work. It then reuses the account path.
 */
package com.lordenex.signer.service;

import com.lordenex.signer.model.*;
import com.lordenex.signer.service.utility.LedgerSignException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.*;

import org.springframework.beans.factory.annotation.*;
import org.springframework.stereotype.Service;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;

@Service("digifinansSignService")
public class DigifinansSignService {

	@Autowired
	@Qualifier("certificateService")
	private CertificateService certificateService;

	/**
	 * Each document goes through its own card session and PIN login in CertificateService.sign.
	 * The result's id copies the input id, and its content is the Base64 of the DER signature. Any
	 * exception discards the documents already signed in this call.
	 */
	public List<SignedDocument> signUserAccount(SignRequest request)
			throws IOException, NoSuchAlgorithmException, ESYAException, SignatureException, SmartCardException {
		List<SignedDocument> signedDocuments = new ArrayList<>();
		for (DocumentItem document : request.getDocuments()) {
			SignedDocument signed = new SignedDocument();
			signed.setId(document.getId());
			signed.setContent(Base64.getEncoder().encodeToString(certificateService.sign(
					Base64.getDecoder().decode(document.getContent()), true, request.getSelectedCertificate(), request.getTsSettings())));
			signedDocuments.add(signed);
		}
		return signedDocuments;
	}

	public LedgerResponse signLedger(LedgerRequest request)
			throws LedgerSignException, IOException, NoSuchAlgorithmException, ESYAException, SignatureException, SmartCardException {
		for (DocumentItem ledger : request.getDocuments()) {
			try {
				// The decoded bytes are thrown away because only the check matters; content such
				// as "%" fails, and the message names that ledger's id.
				Base64.getDecoder().decode(ledger.getContent());
			} catch (IllegalArgumentException e) {
				throw new LedgerSignException(ledger.getId() + " numaralı defter okunamadı: " + e.getMessage());
			}
		}
		LedgerResponse response = new LedgerResponse();
		response.setDocuments(signUserAccount(request));
		return response;
	}
}
