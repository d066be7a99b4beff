/*
 * Maps the gateway's numeric status codes to constants. Gson reads a JSON value of 0, 1 or 2
 * through @SerializedName, and getValue returns the matching int.
 */
package hr.galbelix.pssignature.Enums;

import com.google.gson.annotations.SerializedName;

public enum GatewayAPIResultStatus {
    @SerializedName("0")
    OK(0),
    @SerializedName("1")
    Error(1),
    @SerializedName("2")
    ValidationFailed(2);

    private final int statusCode;

    public int getValue()
    {
        return this.statusCode;
    }
    private GatewayAPIResultStatus(int statusCode) {
        this.statusCode = statusCode;
    }
}
