/*
 * Return codes a reply can carry in its first byte, with readable text in descriptions indexed by
 * the code itself, so descriptions[SPOOL_SAVE_FAILED] is "Spool save failed". Constant values must
 * stay equal to their positions in the array, so a new code means both a new constant and an entry
 * at that index.
 */
package cl.solnoria.xrpa;

public interface XRPAResponseRC {

    public static final int OK                             = 0;
    public static final int USER_NOT_AUTHORIZED            = 1;
    public static final int UNSUPPORTED_DOC_TYPE           = 2;
    public static final int NO_PRINTER_ASSIGNED            = 3;
    public static final int SPOOL_ACCESS_DENIED            = 4;
    public static final int DUPLICATED_DOCUMENT            = 5;
    public static final int AUTOMATIC_ADD_PAPERSIZE_DISABLED = 6;
    public static final int NO_CUSTOM_PAPERSIZES_PRINTER = 7;
    public static final int NO_CUSTOM_PAPERSIZE_DEFINED = 8;
    public static final int ADD_PAPERSIZE_FAILED = 9;
    public static final int SPOOL_SAVE_FAILED              = 10;
    public static final int PRINT_DOCUMENT_FAILED          = 11;
    
    /**
     * XRPAClient.stats sizes each document type's counter array as this length minus two,
     * currently 12 - 2 = 10 five-digit fields, so adding or removing a description changes how
     * stats replies are parsed.
     */
    public static final String[] descriptions = {
                                                "Ok",                                // 0
                                                "User not authorized",               // 1
                                                "Unsupported document type",         // 2
                                                "No printer assigned",               // 3
                                                "Spool access denied",               // 4  
                                                "Duplicated document",               // 5
                                                "Automatic add papersize disabled",  // 6
                                                "No custom papersizes printer",      // 7
                                                "No custom papersize defined",       // 8
                                                "Add papersize failed",              // 9
                                                "Spool save failed",                 // 10
                                                "Print document failed"              // 11
                                                };
}
