/*
 * Printer controller. Print jobs arrive only as STOMP messages and are passed to PrinterService,
 * while the list of printer names is available over both STOMP and HTTP GET.
 */
package com.lordenex.signer.controller;

import com.lordenex.signer.model.PrintRequest;
import com.lordenex.signer.service.PrinterService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;

@RestController("printerController")
public class PrinterController {

	private final Logger log = LoggerFactory.getLogger(PrinterController.class);

	@Autowired
	@Qualifier("printerService")
	private PrinterService printerService;

	@MessageMapping("/print")
	@SendTo("/topic/printResponse")
	public String print(@RequestBody PrintRequest printRequest) throws SmartCardException {
		// The success string is returned only after print returns. If the service throws, no
		// return value is sent to /topic/printResponse.
		printerService.print(printRequest);
		return "Başarılı";
	}
	
	@MessageMapping("/printers")
	@SendTo("/topic/printersResponse")
	@GetMapping("/printers")
	public List<String> getPrinters() {
		log.info("getPrinters request is processing...");
		return printerService.getPrinters();
	}

}
