/*
 * Holds the fields sent with authentication requests. Each constructor fills only its own subset
 * and leaves the rest null: phone and password for a login, email alone, or all six fields for a
 * full sign-up.
 */
package com.dratenex.rokomaribajar.models;

public class AuthRequest {
    public String phone, password, email, address, dob;
    public String name;

    public AuthRequest(String phone, String password) {
        this.phone = phone;
        this.password = password;
    }

    public AuthRequest(String email) {
        this.email = email;
    }

    public AuthRequest(String name, String phone, String email, String password, String address, String dob) {
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.password = password;
        this.address = address;
        this.dob = dob;
    }
}
