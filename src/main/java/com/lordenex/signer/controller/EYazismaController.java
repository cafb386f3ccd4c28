/*
 * STOMP-only controller for e-Yazışma signing. After checking the time-stamp settings in the
 * request, it takes each listed document in turn, downloads it with the request token, signs it
 * through DigikentSignService and uploads the signed bytes. One success string is published to
 * /topic/eYazismaSignResponse once every document is done.
 */
package com.lordenex.signer.controller;

import com.lordenex.core.exceptions.VadiRuntimeException;
import com.lordenex.core.exceptions.VadiValidationException;
import com.lordenex.signer.model.DocumentItem;
import com.lordenex.signer.model.EYazismaRequest;
import com.lordenex.signer.model.TsSettings;
import com.lordenex.signer.service.DigikentSignService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;

@Controller("eYazismaController")
public class EYazismaController {

	private final Logger log = LoggerFactory.getLogger(EYazismaController.class);

	@Autowired
	@Qualifier("digikentSignService")
	private DigikentSignService digikentSignService;

	@MessageMapping("/eYazismaSign")
	@SendTo("/topic/eYazismaSignResponse")
	public String signEYazisma(@RequestBody EYazismaRequest eYazismaRequest) throws SmartCardException {
		log.info("eYazismaSign request is processing...");
		// Validation runs before any download, so a request with incomplete time-stamp settings
		// fails without touching any document.
		if(!isValidTsSettings(eYazismaRequest.getTsSettings())) {
			throw new VadiValidationException("Zaman damgasına ait bilgiler eksik veya hatalı. Lütfen sistem yöneticiniz ile iletişime geçiniz!");
		}

		// Documents are handled in list order, and a failure stops the loop. Documents finished
		// before it stay uploaded and later ones are skipped. An empty list returns the success
		// string with no work done.
		for(DocumentItem documentItem : eYazismaRequest.getDocuments()) {
			String downloadURL = documentItem.getDownloadURL();
			byte[] documentBytes = digikentSignService.downloadDocument(downloadURL, eYazismaRequest.getToken());
			byte[] signedBytes;
			try {
				signedBytes = digikentSignService.signDocument(documentBytes, eYazismaRequest);
			} catch (ESYAException | SignatureException e) {
				throw new VadiRuntimeException("İmzalama sırasında hata oluştu", e);
			}
			digikentSignService.uploadSignedDocument(signedBytes, documentItem, eYazismaRequest.getIhr1personelId(), eYazismaRequest.getCurrentUser());
		}

		return "Başarılı";
	}

	/**
	 * Address, user, password and algorithm must all be non-null and non-empty. For example, an
	 * empty address returns false, while a single space counts as present because only the length
	 * is checked.
	 */
	private boolean isValidTsSettings(TsSettings tsSettings) {
		if (tsSettings==null)
			return false;
		else if (tsSettings.getAddress()==null || tsSettings.getAddress().length() <=0)
			return false;
		else if (tsSettings.getUser()==null || tsSettings.getUser().length() <=0)
			return false;
		else if (tsSettings.getPassword()==null || tsSettings.getPassword().length() <=0)
			return false;
		else if (tsSettings.getAlgo()==null || tsSettings.getAlgo().length() <=0)
			return false;
		else
			return true;
	}	
	
}
