package com.solnetor.simregistration_bel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson target for the "data" object of the MRZ server response: the holder details read from the
 * MRZ. Dates are yyMMdd as the MRZ writes them.
 */
public class Data {

    @SerializedName("firstName")
    @Expose
    private String firstName;

    @SerializedName("lastName")
    @Expose
    private String lastName;

    @SerializedName("documentNumber")
    @Expose
    private String documentNumber;

    @SerializedName("birthDate")
    @Expose
    private String birthDate;

    @SerializedName("expirationDate")
    @Expose
    private String expirationDate;

    @SerializedName("sex")
    @Expose
    private String sex;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getSex() {
        return sex;
    }
}
