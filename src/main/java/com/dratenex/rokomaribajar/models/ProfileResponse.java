/*
 * Maps the profile reply, with the account details nested under data.profile.
 */
package com.dratenex.rokomaribajar.models;

import com.google.gson.annotations.SerializedName;

public class ProfileResponse {
    public boolean success;
    public String message;
    public Data data;

    public static class Data {
        public Profile profile;
    }

    public static class Profile {
        public int id;
        public String category;
        
        public String name;
        public String phone;
        public String email;
        public String address;
        public String dob;

        /**
         * The only key here renamed by annotation: location_type maps to locationType. All other
         * keys match their field names.
         */
        @SerializedName("location_type")
        public String locationType;
    }
}
