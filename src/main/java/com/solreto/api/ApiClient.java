/*
 * Builds one shared HTTP stack for the app's service calls and hands out typed service proxies,
 * body converters and the Gson behind them. init builds an OkHttp client with a disk cache and two
 * interceptors that stamp each request with fixed query parameters and headers and, when a token
 * is stored, the token. Retrofit then turns interface methods into calls against the configured
 * host. Responses go through a Gson that maps snake_case keys, strips a "data" envelope and reads
 * several date formats as UTC. Every static accessor reads the instance that init stored, so init
 * must run before any of them.
 */
package com.solreto.api;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import com.solreto.auth.AuthHelper;
import com.solreto.models.ApiError;
import com.solreto.models.PublicationGroup;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.keepinmind.altoadige.R;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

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
 * The static accessors dereference instance with no check, so calling them before init throws
 * NullPointerException.
 */
public class ApiClient {
    private static ApiClient instance;
    private Retrofit retrofit;
    private Gson gson;

    /**
     * Runs once per init call. The Context supplies the cache directory and string resources here,
     * and the token interceptor keeps it for lookups on later requests.
     */
    private ApiClient(Context context) {
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        // Level NONE keeps the logger in the chain but writes nothing; raising the level here
        // turns on request and response logging.
        logger.setLevel(HttpLoggingInterceptor.Level.NONE);

        File cacheDirectory = new File(context.getCacheDir(), "http");
        // 10 * 1024 * 1024 = 10,485,760 bytes. This is the most OkHttp keeps under the "http"
        // folder of the app cache directory before it evicts entries.
        int cacheSize = 10 * 1024 * 1024;
        Cache cache = new Cache(cacheDirectory, cacheSize);

        // Application interceptors run in the order they are added, so the logger sees each
        // request before the app key, headers and token are appended.
        OkHttpClient client = new OkHttpClient.Builder()
                .cache(cache)
                .addInterceptor(logger)
                .addInterceptor(new AppKeyInterceptor(context.getString(R.string.app_key)))
                .addInterceptor(new AuthTokenInterceptor(context))
                .build();

        // LOWER_CASE_WITH_UNDERSCORES maps a field such as publicationId to the JSON key
        // publication_id in both directions. The factory and the date adapter shape every body
        // that Retrofit reads through this Gson.
        gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapterFactory(new UnwrapDataAdapterFactory())
                .registerTypeAdapter(Date.class, new DateAdapter())
                .create();

        // Interface paths that start with a slash replace any path this base URL carries, while
        // paths without one are appended to it.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.service_host))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client);

        retrofit = builder.build();
    }

    /**
     * Shortcut for parseError when no subclass of ApiError is needed.
     */
    public static ApiError parseApiError(Context context, ResponseBody response) {
        return parseError(context, response, ApiError.class);
    }

    /**
     * The result has the requested ApiError type. Only IOException is caught, and gives the generic
     * server error as that type; any other failure propagates.
     */
    public static <T extends ApiError> T parseError(Context context, ResponseBody response, Class<T> type) {
        // The converter runs the body through the same Gson, so an error body wrapped in "data" is
        // unwrapped before it becomes T.
        Converter<ResponseBody, T> converter = responseConverter(type);

        try {
            return converter.convert(response);
        } catch (IOException e) {
            // unreadable body, fall through to the generic server error
        }

        // The fallback ApiError is built from a string resource, written to JSON and read back as
        // T. The result is the requested subclass with only ApiError's fields filled in and any
        // extra fields left at their defaults.
        return getGson().fromJson(getGson().toJson(new ApiError(context.getString(R.string.notification_server_error_description))), type);
    }

    /**
     * Asks Retrofit for a body converter for a plain class. The empty annotation array means no
     * method annotations take part in choosing the factory, so for model classes the Gson factory
     * added in the constructor handles it.
     */
    public static <T> Converter<ResponseBody, T> responseConverter(Class<T> type) {
        Retrofit retrofit = instance.getRetrofit();

        return retrofit.responseBodyConverter(type, new Annotation[0]);
    }

    /**
     * Lets other code parse and write JSON with the same naming policy, envelope unwrapping and
     * date rules as the network layer.
     */
    public static Gson getGson() {
        return instance.gson;
    }

    private Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * Returns a Retrofit proxy for a service interface such as AuthApi. Each method call on the
     * proxy yields a Call that uses the shared client and its interceptors.
     */
    public static <T> T create(Class<T> type) {
        Retrofit retrofit = instance.getRetrofit();

        return retrofit.create(type);
    }

    /**
     * Each call builds a new client, cache and Gson and replaces the stored instance. Proxies and
     * converters obtained earlier keep using the old ones.
     */
    public static void init(Context context) {
        instance = new ApiClient(context);
    }

    /**
     * Reads the listed patterns as UTC. Writes without milliseconds or zone suffix, using
     * UTC as well.
     */
    public static class DateAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {
        private String[] dateFormats;

        public DateAdapter() {
            // Patterns are tried in this order, longest first, since a pattern also accepts text
            // that only starts with a match. Input that none of them accepts gives null.
            dateFormats = new String[]{
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd",
                "MMM dd, yyyy HH:mm:ss",
            };
        }

        @Override
        public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            String dateString = jsonElement.getAsString();
            Date date = null;

            // the first format that parses wins
            for (String dateFormat : dateFormats) {
                // A fresh SimpleDateFormat per attempt keeps a formatter from being shared across
                // threads, since its parse state is not thread-safe. Locale.ENGLISH keeps the MMM
                // month names in English whatever the device locale is.
                SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                // The 'Z' in the first pattern is a quoted literal, not a zone field, so the zone
                // set here is what makes every pattern read as UTC. Example: text with
                // milliseconds and a trailing Z matches the first pattern; the same text without
                // the Z fails it and matches the second.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));

                try {
                    date = format.parse(dateString);
                    break;
                } catch (ParseException e) {
                }
            }

            return date;
        }

        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
            // Output uses the third input pattern and drops milliseconds. A written value
            // therefore reads back by failing the first two patterns and matching the third.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateString = format.format(date);

            return new JsonPrimitive(dateString);
        }
    }

    // Unwraps the "data" envelope of responses, except for publication group collections
    private static class UnwrapDataAdapterFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // getDelegateAdapter skips this factory, so the wrapped adapter is the one Gson would
            // use for T without it, and the wrapping does not recurse into itself.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

            // Gson asks the factory for every type it builds an adapter for, nested field types
            // included, so a nested object that has a "data" key is unwrapped too. nullSafe reads
            // a JSON null as null, and writes a null value as null, without calling this adapter.
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // The whole value is read into a tree first, so the code can look for the key
                    // before it decides which part the delegate gets.
                    JsonElement jsonElement = elementAdapter.read(in);
                    // Only the raw class of PublicationGroup.Collection is compared, so that
                    // type's own "data" key reaches its delegate intact.
                    Type publicationGroupCollection = new TypeToken<PublicationGroup.Collection>() {}.getRawType();

                    if (jsonElement.isJsonObject()) {
                        JsonObject jsonObject = jsonElement.getAsJsonObject();

                        // Example: {"data": {"id": 5}} read as a model yields {"id": 5}. An object
                        // without "data", a top-level array or a primitive is passed on whole.
                        if (jsonObject.has("data") && type.getRawType() != publicationGroupCollection) {
                            jsonElement = jsonObject.get("data");
                        }
                    }

                    return delegate.fromJsonTree(jsonElement);
                }
            }.nullSafe();
        }
    }

    /**
     * Adds fixed query parameters and client headers to each outgoing request.
     */
    private static class AppKeyInterceptor implements Interceptor {
        private String appKey;

        public AppKeyInterceptor(String appKey) {
            this.appKey = appKey;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // addQueryParameter appends, so a URL that already carries system or app_key ends up
            // with that name twice.
            HttpUrl url = request
                    .url()
                    .newBuilder()
                    .addQueryParameter("system", "android_v4")
                    .addQueryParameter("app_key", this.appKey)
                    .build();

            // Accept-Language gets only the language code of the device locale, such as "de", with
            // no region.
            request = request.newBuilder()
                    .addHeader("Accept-Language", Locale.getDefault().getLanguage())
                    .addHeader("User-Agent", System.getProperty("http.agent"))
                    .url(url)
                    .build();

            return chain.proceed(request);
        }
    }

    /**
     * Adds the stored token as a query parameter when one exists.
     */
    private static class AuthTokenInterceptor implements Interceptor {
        private Context context;

        public AuthTokenInterceptor(Context context) {
            this.context = context;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // The token is read on every request rather than held here, so a token stored or
            // removed later takes effect on the next call without rebuilding the client.
            String authToken = AuthHelper.getToken(context);

            // With no token, the request goes out exactly as it arrived.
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
