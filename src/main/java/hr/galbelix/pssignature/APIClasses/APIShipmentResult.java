/*
 * Holds a shipment reply: a status, a message and a Sdglfdnr value. Each is a public field and
 * also has a plain getter and setter.
 */
package hr.galbelix.pssignature.APIClasses;

import hr.galbelix.pssignature.Enums.GatewayAPIResultStatus;

public class APIShipmentResult {
    public GatewayAPIResultStatus Status;
    public String Sdglfdnr;
    public String Message;

    public GatewayAPIResultStatus getStatus() {
        return Status;
    }

    public void setStatus(GatewayAPIResultStatus status) {
        Status = status;
    }

    public String getSdglfdnr() {
        return Sdglfdnr;
    }

    public void setSdglfdnr(String sdglfdnr) {
        Sdglfdnr = sdglfdnr;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }
}
