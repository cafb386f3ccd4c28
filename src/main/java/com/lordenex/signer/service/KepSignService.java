/*
 * Signs mail part bytes with the card as a detached CMS signature, with the content not embedded,
 * which is the form a multipart/signed message carries beside the signed part. A null tsSettings
 * skips the time-stamp.
 */
package com.lordenex.signer.service;

import com.lordenex.signer.model.*;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.springframework.beans.factory.annotation.*;
import org.springframework.stereotype.Service;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.signature.SignatureException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;

@Service("kepSignService")
public class KepSignService {

	@Autowired
	@Qualifier("certificateService")
	private CertificateService certificateService;

	public byte[] sign(byte[] signable, SelectedCertificate selectedCertificate, TsSettings tsSettings)
			throws IOException, NoSuchAlgorithmException, ESYAException, SignatureException, SmartCardException {
		return certificateService.sign(signable, false, selectedCertificate, tsSettings);
	}
}
