/*
 * REST and STOMP controller for smart-card queries. /cards returns the card list built by
 * CertificateService, /atr opens the first PC/SC terminal directly and reports its card's ATR, and
 * /exception only raises an error. The ATR path sets the JVM's smartcardio system properties
 * before connecting.
 */
package com.lordenex.signer.controller;

import com.sun.jna.Platform;
import com.lordenex.core.exceptions.VadiRuntimeException;
import com.lordenex.signer.model.CardListResponse;
import com.lordenex.signer.service.CertificateService;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import tr.gov.tubitak.uekae.esya.api.common.util.StringUtil;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartOp;

@RestController("certificateController")
public class CardController extends BaseController{

	private final Logger log = LoggerFactory.getLogger(CardController.class);

	@Autowired
	@Qualifier("certificateService")
	private CertificateService certificateService;

	/**
	 * Every call ends in a VadiRuntimeException, so the application's error handling can be
	 * exercised over HTTP.
	 */
	@GetMapping("/exception")
	public void throwTestException() {
		log.info("exception request is processing...");
		throw new VadiRuntimeException("deneme");
	}

	/**
	 * Reachable both as a STOMP message to /cards, whose return value is broadcast to
	 * /topic/cardsResponse, and as an HTTP GET that returns the same object.
	 */
	@MessageMapping("/cards")
	@SendTo("/topic/cardsResponse")
	@GetMapping("/cards")
	public CardListResponse getCards() {
		log.info("getCards request is processing...");
		return certificateService.getCards();
	}

	/**
	 * Response body for /atr: every terminal name found, the one actually used, and the ATR read
	 * from its card as a string.
	 */
	static class CardInfo{
		private String[] cardTerminals;
		private String atr;
		private String terminal;

		public String[] getCardTerminals() {
			return cardTerminals;
		}

		public void setCardTerminals(String[] cardTerminals) {
			this.cardTerminals = cardTerminals;
		}

		public String getAtr() {
			return atr;
		}

		public void setAtr(String atr) {
			this.atr = atr;
		}

		public String getTerminal() {
			return terminal;
		}

		public void setTerminal(String terminal) {
			this.terminal = terminal;
		}
	}

	@GetMapping("/atr")
	public CardInfo getAtr()
			throws SmartCardException, CardException {

		// These JVM-wide properties turn off the automatic GET RESPONSE handling that the SunPCSC
		// provider otherwise does for T=0 and T=1 cards. They stay set for the whole process after
		// the first call.
		System.setProperty("sun.security.smartcardio.t0GetResponse", "false");
		System.setProperty("sun.security.smartcardio.t1GetResponse", "false");

		if (Platform.isLinux()) { // Points smartcardio at the PC/SC library on Linux
			System.setProperty("sun.security.smartcardio.library", "libpcsclite.so.1.0.0");
		}

		String[] terminals = SmartOp.getCardTerminals();
		// Only the first reported terminal is used. With no terminals the array is empty and this
		// index throws ArrayIndexOutOfBoundsException.
		String terminalName = terminals[0];

		// The "*" protocol lets the connection use any protocol the card offers.
		Card card = TerminalFactory.getDefault().terminals().getTerminal(terminalName).connect("*");

		String atrInString = StringUtil.toString(card.getATR().getBytes());
		// The card is released right after its ATR is read, and false leaves it without a reset,
		// so no card session is held between requests.
		card.disconnect(false);
		System.out.println(atrInString);
		log.info("ATR: {}", atrInString);

		CardInfo cardInfo = new CardInfo();
		cardInfo.setTerminal(terminalName);
		cardInfo.setAtr(atrInString);
		cardInfo.setCardTerminals(terminals);
		return cardInfo;
	}
}
