/*
 * Holds the fields of an authentication reply, with Status read by Gson from the enum's numeric
 * codes.
 */
package hr.galbelix.pssignature.APIClasses;

import com.google.gson.annotations.Expose;

import hr.galbelix.pssignature.Enums.GatewayAPIResultStatus;

public class APIAuthenticateResult {
    @Expose(serialize = true, deserialize = true)
    public GatewayAPIResultStatus Status;
    public String Message;
    public String Key;
    public String DriverID;
}
