// Stand-in for ESYA's ESYAException, which no registry serves.
package tr.gov.tubitak.uekae.esya.api.common;

public class ESYAException extends Exception {
	public ESYAException(String message) {
		super(message);
	}

	public ESYAException(String message, Throwable cause) {
		super(message, cause);
	}
}
