/*
 * Mutable holder for one request that XRPAClient.sendReceive encodes. The type decides which
 * fields are read: OPEN uses the user, system and document-type names, PRINT uses the document
 * name and data, and the other types send only the type byte.
 */
package cl.solnoria.xrpa;

public class XRPARequest {
    
    /**
     * Each value is written as the first byte of a request frame, so it must fit in one byte and
     * match the codes the server expects.
     */
    public static final byte REQ_TYPE_OPEN    = 1;
    public static final byte REQ_TYPE_PRINT   = 2;
    public static final byte REQ_TYPE_PING    = 3;
    public static final byte REQ_TYPE_STATS   = 4;
    public static final byte REQ_TYPE_RESTART = 5;
    public static final byte REQ_TYPE_END     = 6; 
    public static final byte REQ_TYPE_CLOSE   = 7;
    
    /**
     * Held as an int, but sendReceive keeps only its low byte when encoding.
     */
    private int type;
    private String userName;
    private String systemName;
    private String docTypeName;
    private String documentName;
    /**
     * Payload for PRINT, already gzipped by XRPAClient.print; toString leaves it out.
     */
    private byte[] data;
    
    public XRPARequest() {
                
    }
    
    public void setType(int type) {
        this.type = type;
    }
    
    public int getType() {
        return type;
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    public String getUserName() {
        return userName;
    }
    
    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }
    
    public String getSystemName() {
        return systemName;
    }
    
    public void setDocTypeName(String docTypeName) {
        this.docTypeName = docTypeName;
    }
    
    public String getDocTypeName() {
        return docTypeName;
    }
    
    public void setDocumentName(String name) {
        this.documentName = name;
    }

    public String getDocumentName() {
        return documentName;
    }
    
    public void setData(byte[] data) {
        this.data = data;
    }
    
    public byte[] getData() {
        return data;
    }
    
    public String toString() {
        return "type=" + type + "\n" +
               "userName=" + userName + "\n" +
               "systemName=" + systemName + "\n" +
               "docTypeName=" + docTypeName + "\n" +
               "documentName=" + documentName;
    }
}
