/*
 * Thin controller that exposes two Digifinans signing operations over both STOMP and HTTP POST.
 * Each validates its request body, delegates the signing to DigifinansSignService and returns the
 * service result unchanged.
 */
package com.lordenex.signer.controller;

import com.lordenex.signer.model.LedgerRequest;
import com.lordenex.signer.model.LedgerResponse;
import com.lordenex.signer.model.SignRequest;
import com.lordenex.signer.model.SignedDocument;
import com.lordenex.signer.service.DigifinansSignService;
import com.lordenex.signer.service.utility.LedgerSignException;

import java.io.IOException;
import java.util.List;

import javax.validation.Valid;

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

@RestController("digifinansController")
public class DigifinansController {

	private final Logger log = LoggerFactory.getLogger(DigifinansController.class);

	@Autowired
	@Qualifier("digifinansSignService")
	private DigifinansSignService digifinansSignService;

	@MessageMapping("/signUserAccount")
	@SendTo("/topic/signUserAccountResponse")
	@PostMapping("/signUserAccount")
	public List<SignedDocument> signUserAccount(@Valid @RequestBody SignRequest signRequest) throws Exception {
		log.info("IMZALANIYOR...");
		try {
			return digifinansSignService.signUserAccount(signRequest);
		} catch (IOException | ESYAException | SignatureException e){
			throw e;
		}
	}

	/**
	 * Same pattern as signUserAccount, for ledgers: replies go to /topic/signLedgerResponse, and
	 * LedgerSignException passes through alongside the signature library errors.
	 */
	@MessageMapping("/signLedger")
	@SendTo("/topic/signLedgerResponse")
	@PostMapping("/signLedger")
	public LedgerResponse signLedger(@Valid @RequestBody LedgerRequest ledgerRequest) throws Exception {
		log.info("IMZALANIYOR...");
		try {
			return digifinansSignService.signLedger(ledgerRequest);
		} catch (LedgerSignException | ESYAException | SignatureException e){
			throw e;
		}
	}

}
