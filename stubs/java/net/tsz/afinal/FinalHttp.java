/* Stand-in for the afinal library's FinalHttp: HTTP GET and file download over HttpURLConnection. */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.http.AjaxCallBack;

public class FinalHttp {
    /** The body of a GET, or null on failure or a status outside 2xx. */
    public Object getSync(String url) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            fetch(url, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void get(final String url, final AjaxCallBack<String> callBack) {
        new Thread(() -> {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                fetch(url, out);
                String body = out.toString("UTF-8");
                post(() -> callBack.onSuccess(body));
            } catch (IOException e) {
                post(() -> callBack.onFailure(e, e.getMessage()));
            }
        }).start();
    }

    /**
     * No progress is ever reported to the callback in this stub, even when isProgress is true,
     * unlike the library, which calls onLoading while the file is read.
     */
    public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
        new Thread(() -> {
            File file = new File(target), tmp = new File(target + ".tmp");
            try {
                if (file.getParentFile() != null) file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(tmp)) {
                    fetch(url, out);
                }
                if (!tmp.renameTo(file)) throw new IOException("cannot write " + target);
                post(() -> callBack.onSuccess(file));
            } catch (IOException e) {
                tmp.delete();
                post(() -> callBack.onFailure(e, e.getMessage()));
            }
        }).start();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void fetch(String url, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + url);
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
        } finally {
            conn.disconnect();
        }
    }
}
