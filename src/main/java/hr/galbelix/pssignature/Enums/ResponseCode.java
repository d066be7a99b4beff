/*
 * Lists the integer codes 1001 to 1007, read with getValue, giving each named outcome or request a
 * distinct number.
 */
package hr.galbelix.pssignature.Enums;

public enum ResponseCode {
    AlreadyProcessed(1001),
    Processed(1002),
    Scanned(1003),
    CancelSignature(1004),
    INSTALL_SCREEN(1005),
    INSTALL_PACKAGES_REQUESTCODE(1006),
    ERROR_PROCESSING(1007);

    private final int code;

    public int getValue()
    {
        return this.code;
    }
    private ResponseCode(int code) {
        this.code = code;
    }
}
