// Stand-in for ESYA's ValidationPolicy, which no registry serves.
package tr.gov.tubitak.uekae.esya.api.certificate.validation.policy;

import org.w3c.dom.Document;

public class ValidationPolicy {
	private final Document document;

	public ValidationPolicy(Document document) {
		this.document = document;
	}
}
