package com.pririto.custom.server;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * The app's shared OkHttp client, which every Retrofit service and plain request uses, and the
 * helpers that build multipart parts.
 * <p>
 * When the Java system property {@code server.url} is set (for example http://127.0.0.1:8765/),
 * every request goes to that address: its scheme, host and port replace the request's own, and
 * the path and query stay. Without the property requests go where their URL says.
 */
public final class OkHttpUtil {
    public static final String SERVER_URL_PROPERTY = "server.url";

    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    private static final MediaType IMAGE = MediaType.parse("image/jpeg");
    private static final MediaType OCTET = MediaType.parse("application/octet-stream");

    private static volatile OkHttpClient client;

    private OkHttpUtil() {
    }

    /**
     * The shared client: long enough timeouts for uploads and downloads, and the server
     * address override.
     */
    @NonNull
    public static OkHttpClient getClient() {
        OkHttpClient c = client;
        if (c == null) {
            synchronized (OkHttpUtil.class) {
                c = client;
                if (c == null) {
                    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                    logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
                    c = new OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(120, TimeUnit.SECONDS)
                            .writeTimeout(120, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .addInterceptor(new ServerUrlInterceptor())
                            .addInterceptor(logging)
                            .build();
                    client = c;
                }
            }
        }
        return c;
    }

    /**
     * Sends the request on the shared client; the callback runs on OkHttp's thread.
     */
    public static void enqueue(@NonNull Request request, @NonNull Callback callback) {
        getClient().newCall(request).enqueue(callback);
    }

    /** A plain-text form part; null is sent as an empty text. */
    @NonNull
    public static RequestBody createTextPart(@Nullable String value) {
        return RequestBody.create(value == null ? "" : value, TEXT);
    }

    @NonNull
    public static RequestBody createIntPart(int value) {
        return RequestBody.create(String.valueOf(value), TEXT);
    }

    /** A file part under the form name, typed image/jpeg for pictures. */
    @NonNull
    public static MultipartBody.Part createFilePart(@NonNull String name, @NonNull File file) {
        String lower = file.getName().toLowerCase();
        MediaType type = lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".webp") || !lower.contains(".") ? IMAGE : OCTET;
        return MultipartBody.Part.createFormData(name, file.getName(), RequestBody.create(file, type));
    }

    /**
     * Writes the body to the file; false (and no file) when it fails.
     */
    public static boolean writeBodyToFile(@Nullable ResponseBody body, @NonNull File file) {
        if (body == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return false;
        } finally {
            body.close();
        }
    }

    /**
     * Points each request at the address in the {@code server.url} property when it is set.
     */
    static final class ServerUrlInterceptor implements Interceptor {
        @NonNull
        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request request = chain.request();
            String server = System.getProperty(SERVER_URL_PROPERTY);
            if (server != null && !server.isEmpty()) {
                HttpUrl target = HttpUrl.parse(server);
                if (target != null) {
                    HttpUrl url = request.url().newBuilder()
                            .scheme(target.scheme())
                            .host(target.host())
                            .port(target.port())
                            .build();
                    request = request.newBuilder().url(url).build();
                }
            }
            return chain.proceed(request);
        }
    }
}
