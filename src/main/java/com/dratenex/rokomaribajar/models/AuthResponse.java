/*
 * Maps authentication replies, which come in two shapes. In the flat shape, success and message
 * sit beside a data object of user details. In the nested shape, data_wrapper holds a login result
 * and a token-check result, each with its own user record. Nothing here is computed, so callers
 * read whichever branch the reply filled.
 */
package com.dratenex.rokomaribajar.models;

public class AuthResponse {
    public boolean success;
    public String message;
    public UserData data; // This is the object containing the token/user info

    public static class UserData {
        public String token;
        public String session_id;
        public String name;
        public String phone;
        public String email;
        public int user_id;
        public String customer_code;
    }

    /**
     * This is kept apart from data, which is typed as UserData. The nested login and validateToken
     * results hang off this field instead.
     */
    public Data data_wrapper;

    public static class Data {
        public LoginResponse login;
        public ValidationResponse validateToken;
    }

    public static class LoginResponse {
        public boolean success;
        public String message;
        public UserDataGraphQL data; // GraphQL specifically has 'data' inside 'login'
    }

    public static class UserDataGraphQL {
        public String token;
        public int user_id;
        public String name;
        public String phone;
        public String email;
        /**
         * The expiry is held as raw text and is not parsed into a date here.
         */
        public String expires_at;
    }

    /**
     * Token-check result: valid reports the outcome and user carries the account fields. user has
     * no token of its own.
     */
    public static class ValidationResponse {
        public boolean valid;
        public UserInfo user;
    }

    public static class UserInfo {
        public int user_id;
        public String name;
        public String phone;
        public String email;
    }
}
