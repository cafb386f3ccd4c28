/*
 * Diagnostic REST controller under /api. GET /api/testP4 returns an empty CardListResponse and
 * prints a marker line to standard output, and loadTestValidationPolicy reads the certificate
 * validation policy from the classpath.
 */
package com.lordenex.signer.controller;

import com.lordenex.signer.model.CardListResponse;
import com.lordenex.signer.service.DigikentSignService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.PolicyReader;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSSettings;

@RestController("testController")
@RequestMapping("/api")
public class TestController {

	private final Logger log = LoggerFactory.getLogger(TestController.class);

	@Autowired
	@Qualifier("digikentSignService")
	private DigikentSignService digikentSignService;

	@GetMapping("/testP4")
	public CardListResponse getTestResult() throws Exception {

		// Nothing is populated, so the response is a CardListResponse in its default state, and
		// the endpoint only confirms that the service answers.
		CardListResponse cardListResponse = new CardListResponse();

		System.out.println("############# OKKKKKKK");

		return cardListResponse;
	}

	private String getTestCode() {
		return "7485";
	}

	/**
	 * Synchronized on the controller instance, so concurrent callers read the policy one at a
	 * time. The path is resolved from the classpath root, and if the file is absent,
	 * getInputStream throws an IOException.
	 */
	public synchronized ValidationPolicy loadTestValidationPolicy() throws ESYAException, IOException {
		String resourcePath = "config/certval-policy.xml";

		return PolicyReader.readValidationPolicy(new ClassPathResource(resourcePath).getInputStream());
	}

	private TSSettings createTsSettings() {
		return new TSSettings("http://zd.kamusm.gov.tr", 8180, "<TS_PASSWORD>", DigestAlg.SHA256);
	}

	private boolean isQualified() {
		return true;
	}

}
