// Stand-in for okhttpfinal (cn.finalteam.okhttpfinal, not served): hands every request on to OkHttp
// (real requests) and calls the callbacks on the main thread. Failures without an HTTP status report
// code 0.
package cn.finalteam.okhttpfinal;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequest {
    /**
     * This stub uses an OkHttpClient with default settings, whereas okhttpfinal takes its client
     * settings, such as timeouts, from the configuration passed to OkHttpFinal's init.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void get(String url, RequestParams params, StringHttpRequestCallback callback) {
        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        for (Map.Entry<String, String> e : params.fields.entrySet()) builder.addQueryParameter(e.getKey(), e.getValue());
        send(new Request.Builder().url(builder.build()).build(), params, callback);
    }

    public static void post(String url, RequestParams params, StringHttpRequestCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.fields.entrySet()) body.add(e.getKey(), e.getValue());
        send(new Request.Builder().url(url).post(body.build()).build(), params, callback);
    }

    private static void send(Request request, RequestParams params, final StringHttpRequestCallback callback) {
        final String key = params.owner == null ? null : params.owner.getHttpTaskKey();
        callback.onStart();
        Call call = client.newCall(request);
        if (key != null) HttpTaskHandler.getInstance().addTask(key, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(call, 0, e.toString(), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                deliver(call, response.code(), response.message(), response.isSuccessful() ? body : null);
            }

            private void deliver(final Call call, final int code, final String message, final String body) {
                if (key != null) HttpTaskHandler.getInstance().finishTask(key, call);
                if (call.isCanceled()) return;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (body != null) callback.onSuccess(body);
                        else callback.onFailure(code, message);
                        callback.onFinish();
                    }
                });
            }
        });
    }

    /** Writes to a temporary file beside the target and renames it once complete. */
    public static void download(String url, final File target, final FileDownloadCallback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File part = new File(target.getPath() + ".part");
                boolean ok = response.isSuccessful();
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; ok && (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                } catch (IOException e) {
                    ok = false;
                }
                ok = ok && part.renameTo(target);
                if (!ok) part.delete();
                done(ok);
            }

            private void done(final boolean ok) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) callback.onDone();
                        else callback.onFailure();
                    }
                });
            }
        });
    }
}
