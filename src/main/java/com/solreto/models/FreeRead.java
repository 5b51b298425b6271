package com.solreto.models;

public class FreeRead {
    private String abo;
    private String email;
    private int magazineId;
    private String personalNumber;
    private String phone;
    private String surname;

    public FreeRead(int i, String str, String str2, String str3, String str4, String str5) {
        this.magazineId = i;
        this.abo = str;
        this.surname = str2;
        this.email = str3;
        this.personalNumber = str4;
        this.phone = str5;
    }
}
