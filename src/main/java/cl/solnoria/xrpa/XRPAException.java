/*
 * Checked exception offering the four standard Exception constructors; XRPAClient reports its
 * failures as IOException instead.
 */
package cl.solnoria.xrpa;

public class XRPAException extends Exception {
    
    private static final long serialVersionUID = 940741013599554448L;

    public XRPAException() {
        super();
    }
    
    public XRPAException(String message) {
        super(message);
    }
    
    public XRPAException(Throwable cause) {
        super(cause);
    }
    
    public XRPAException(String message, Throwable cause) {
        super(message, cause);
    }
}
