package com.dratenex.rokomaribajar.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dratenex.rokomaribajar.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the ApiService for the shop server. The base URL is the system property rokomari.api
 * (default http://localhost:8080/). Each request carries the session's token as a Bearer
 * Authorization header, and cookies are kept in one jar until clearCookies empties it.
 */
public class RetrofitClient {

    private static final String DEFAULT_BASE_URL = "http://localhost:8080/";
    private static final List<Cookie> cookies = new ArrayList<>();

    private static final CookieJar cookieJar = new CookieJar() {
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> received) {
            synchronized (cookies) {
                for (Cookie cookie : received) {
                    cookies.removeIf(c -> c.name().equals(cookie.name()) && c.domain().equals(cookie.domain()));
                    cookies.add(cookie);
                }
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> matching = new ArrayList<>();
            synchronized (cookies) {
                for (Cookie cookie : cookies) {
                    if (cookie.matches(url)) matching.add(cookie);
                }
            }
            return matching;
        }
    };

    public static ApiService getClient(Context context) {
        SessionManager sessionManager = new SessionManager(context.getApplicationContext());
        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .addInterceptor(chain -> {
                    Request.Builder request = chain.request().newBuilder();
                    String token = sessionManager.getAuthToken();
                    if (token != null && !token.isEmpty()) {
                        request.header("Authorization", "Bearer " + token);
                    }
                    return chain.proceed(request.build());
                })
                .build();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("rokomari.api", DEFAULT_BASE_URL))
                .client(client)
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }

    public static void clearCookies() {
        synchronized (cookies) {
            cookies.clear();
        }
    }
}
