// Stand-in for ESYA's SmartOp, which no registry serves.
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import javax.smartcardio.*;

public class SmartOp {
	public static String[] getCardTerminals() throws SmartCardException {
		try {
			return TerminalFactory.getDefault().terminals().list().stream().map(CardTerminal::getName).toArray(String[]::new);
		} catch (CardException e) {
			throw new SmartCardException("Kart okuyucular listelenemedi: " + e.getMessage(), e);
		}
	}
}
