// Stand-in for ESYA's SignatureException, which no registry serves.
package tr.gov.tubitak.uekae.esya.api.signature;

public class SignatureException extends Exception {
	public SignatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
