/*
 * Builds and starts a Volley RequestQueue with a disk cache in a "volley" folder under the app
 * cache directory. On API 9 and later it uses an HttpURLConnection stack, with an explicit TLS
 * socket factory when https is requested; earlier versions use an AndroidHttpClient stack. The
 * stack is wrapped in BasicNetwork, and the thread flag sets the number of network threads. The
 * queue is already running when returned.
 */
package com.android.volley.extra;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class VolleyBuilder {

    private static final String DEFAULT_CACHE_DIR = "volley";

    public static RequestQueue newRequestQueue(Context context, boolean thread,
            boolean https) {
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);

        // Fallback when the package lookup fails; the agent string is only used by the pre-API-9
        // HttpClientStack branch.
        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        HttpStack stack;
        if (Build.VERSION.SDK_INT >= 9) {
            if (https) {
                SSLSocketFactory factory = null;
                try {
                    // Passing nulls to init uses the platform's default key managers, trust
                    // managers and random source. If setup throws, factory stays null and
                    // HurlStack keeps the connection's default socket factory.
                    SSLContext tls = SSLContext.getInstance("TLS");
                    tls.init(null, null, null);
                    factory = tls.getSocketFactory();
                } catch (GeneralSecurityException e) {
                }
                stack = new HurlStack(null, factory);
            } else {
                stack = new HurlStack();
            }
        } else {
            stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
        }

        BasicNetwork network = new BasicNetwork(stack);

        RequestQueue queue = null;

        // true keeps Volley's default number of network dispatcher threads; false uses a single
        // thread, so requests go out one at a time.
        if (thread) {
            queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        } else {
            queue = new RequestQueue(new DiskBasedCache(cacheDir), network,
                    1);
        }

        // start launches the cache and network dispatcher threads; requests added to a queue that
        // was never started would not run.
        queue.start();

        return queue;
    }
}
