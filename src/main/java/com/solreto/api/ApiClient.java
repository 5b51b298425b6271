package com.solreto.api;

import android.content.Context;

import b.c.d.d_2;
import b.c.d.f_2;
import b.c.d.g;
import b.c.d.j;
import b.c.d.k;
import b.c.d.l;
import b.c.d.o;
import b.c.d.p;
import b.c.d.q;
import b.c.d.r;
import b.c.d.s;
import b.c.d.v;
import b.c.d.w;

import com.solreto.auth.AuthHelper;
import com.solreto.models.ApiError;
import com.solreto.models.PublicationGroup;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.keepinmind.altoadige.R;

import f.e_2;
import f.m;
import f.p.a.a_2;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Cache;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Process-wide client. init must run before create, getGson, responseConverter or parseError.
 * Until then instance is null, and those calls throw NullPointerException.
 */
public class ApiClient {
    private static ApiClient instance;
    private f.m retrofit;
    private b.c.d.f_2 gson;

    private ApiClient(Context context) {
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        // The logger stays in the chain, but at NONE it writes nothing.
        logger.setLevel(HttpLoggingInterceptor.Level.NONE);

        File cacheDirectory = new File(context.getCacheDir(), "http");
        // 10 * 1024 * 1024 = 10,485,760 bytes of HTTP cache, kept in <cacheDir>/http.
        int cacheSize = 10 * 1024 * 1024;
        Cache cache = new Cache(cacheDirectory, cacheSize);

        // Application interceptors run in the order they are added: logging, then app key, then
        // auth token. So the logger sees the request before either query parameter is appended.
        OkHttpClient client = new OkHttpClient.Builder()
                .cache(cache)
                .addInterceptor(logger)
                .addInterceptor(new AppKeyInterceptor(context.getString(R.string.app_key)))
                .addInterceptor(new AuthTokenInterceptor(context))
                .build();

        gson = new g()
                .e(d_2.LOWER_CASE_WITH_UNDERSCORES)
                .d(new UnwrapDataAdapterFactory())
                .c(Date.class, new DateAdapter())
                .b();

        f.m.b_2 builder = new f.m.b_2()
                .b(context.getString(R.string.service_host))
                .a(a_2.d(gson))
                .f(client);

        retrofit = builder.d();
    }

    public static ApiError parseApiError(Context context, ResponseBody response) {
        return parseError(context, response, ApiError.class);
    }

    /**
     * The result is cast to ApiError, so type must convert to an ApiError. Only IOException is
     * caught; any other failure propagates.
     */
    public static <T> ApiError parseError(Context context, ResponseBody response, Class<T> type) {
        e_2<ResponseBody, T> converter = responseConverter(type);

        try {
            return (ApiError) converter.a(response);
        } catch (IOException e) {
            // unreadable body, fall through to the generic server error
        }

        return new ApiError(context.getString(R.string.notification_server_error_description));
    }

    public static <T> e_2<ResponseBody, T> responseConverter(Class<T> type) {
        m retrofit = instance.getRetrofit();

        return retrofit.k(type, new Annotation[0]);
    }

    public static b.c.d.f_2 getGson() {
        return instance.gson;
    }

    private f.m getRetrofit() {
        return retrofit;
    }

    public static <T> T create(Class<T> type) {
        m retrofit = instance.getRetrofit();

        return retrofit.d(type);
    }

    public static void init(Context context) {
        // Each call replaces the client. The new one has a fresh cache object over the same
        // directory.
        instance = new ApiClient(context);
    }

    /**
     * Reads the listed patterns as UTC. Writes without milliseconds or zone suffix, using
     * SimpleDateFormat's default time zone.
     */
    public static class DateAdapter implements k<Date>, s<Date> {
        private String[] dateFormats;

        public DateAdapter() {
            // Patterns are tried in this order. Input that none of them accepts gives null.
            dateFormats = new String[]{
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd",
                "MMM dd, yyyy HH:mm:ss",
            };
        }

        @Override
        public Date a(l jsonElement, Type type, j context) throws p {
            String dateString = jsonElement.o();
            Date date = null;

            // the first format that parses wins
            for (String dateFormat : dateFormats) {
                SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));

                try {
                    date = format.parse(dateString);
                    break;
                } catch (ParseException e) {
                }
            }

            // null when nothing matched, so a malformed date becomes a null field rather than a
            // parse error.
            return date;
        }

        @Override
        public l b(Date date, Type type, r context) {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            String dateString = format.format(date);

            return new q(dateString);
        }
    }

    // Unwraps the "data" envelope of responses, except for publication group collections
    private static class UnwrapDataAdapterFactory implements w {
        @Override
        public <T> v<T> b(f_2 gson, b.c.d.z.a_2<T> type) {
            final v<T> delegate = gson.m(this, type);
            final v<l> elementAdapter = gson.l(l.class);

            return new v<T>() {
                @Override
                public void e(JsonWriter out, T value) throws IOException {
                    // Writing goes straight to the delegate, so output is never wrapped back in
                    // data.
                    delegate.e(out, value);
                }

                @Override
                public T c(JsonReader in) throws IOException {
                    l jsonElement = elementAdapter.c(in);
                    Type publicationGroupSingle = new b.c.d.z.a_2<PublicationGroup.Collection>() {}.c();

                    if (jsonElement.v()) {
                        o jsonObject = jsonElement.k();

                        // Only an object holding a data key is unwrapped. Everything else reaches
                        // the delegate exactly as read.
                        if (jsonObject.C("data") && type.c() != publicationGroupSingle) {
                            jsonElement = jsonObject.B("data");
                        }
                    }

                    return delegate.a(jsonElement);
                }
            }.b();
        }
    }

    private static class AppKeyInterceptor implements Interceptor {
        private String appKey;

        public AppKeyInterceptor(String appKey) {
            this.appKey = appKey;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            HttpUrl url = request
                    .url()
                    .newBuilder()
                    .addQueryParameter("system", "android_v4")
                    .addQueryParameter("app_key", this.appKey)
                    .build();

            request = request.newBuilder()
                    .addHeader("Accept-Language", Locale.getDefault().getLanguage())
                    .addHeader("User-Agent", System.getProperty("http.agent"))
                    .url(url)
                    .build();

            return chain.proceed(request);
        }
    }

    private static class AuthTokenInterceptor implements Interceptor {
        private Context context;

        public AuthTokenInterceptor(Context context) {
            this.context = context;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // Read on every request, so saving or clearing the token takes effect on the next call
            // without rebuilding the client.
            String authToken = AuthHelper.getToken(context);

            // Without a token the request goes out unchanged.
            if (authToken == null) {
                return chain.proceed(request);
            }

            HttpUrl url = request
                    .url()
                    .newBuilder()
                    .addQueryParameter("token", authToken)
                    .build();

            request = request.newBuilder()
                    .url(url)
                    .build();

            return chain.proceed(request);
        }
    }
}
