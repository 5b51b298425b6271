package com.solreto.models;

public class FreeRead {
    private String abo;
    private String email;
    private int magazineId;
    private String personalNumber;
    private String phone;
    private String surname;

    public FreeRead(int magazineId, String abo, String surname, String email, String personalNumber, String phone) {
        this.magazineId = magazineId;
        this.abo = abo;
        this.surname = surname;
        this.email = email;
        this.personalNumber = personalNumber;
        this.phone = phone;
    }
}
