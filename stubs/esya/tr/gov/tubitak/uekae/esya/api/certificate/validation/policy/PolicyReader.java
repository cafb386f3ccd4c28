// Stand-in for ESYA's PolicyReader, which no registry serves.
package tr.gov.tubitak.uekae.esya.api.certificate.validation.policy;

import java.io.*;

import javax.xml.parsers.*;

import org.xml.sax.SAXException;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class PolicyReader {
	public static ValidationPolicy readValidationPolicy(InputStream in) throws ESYAException {
		try {
			return new ValidationPolicy(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new ESYAException("Doğrulama politikası okunamadı: " + e.getMessage(), e);
		}
	}
}
