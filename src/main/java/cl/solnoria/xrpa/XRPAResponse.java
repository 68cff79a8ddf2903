/*
 * Mutable holder for a decoded reply: sendReceive fills the return code from the first reply byte
 * and the message from the length-prefixed text that follows, and callers match the code against
 * XRPAResponseRC.
 */
package cl.solnoria.xrpa;

public class XRPAResponse {
    
    private int rc;
    private String message;
    private String printerName;
    
    public void setRC(int rc) {
        this.rc = rc;
    }
    
    public int getRC() {
        return rc;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
    
    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }
    
    public String getPrinterName() {
        return printerName;
    }
    
    public String toString() {
        return "rc=" + rc + "\n" +
               "message=" + message + "\n" +
               "printerName=" + printerName;
    }
}
