/*
 * Talks to the push server. addChannel posts a JSON body synchronously and returns the HTTP
 * status, while apiGetUPgrade has FinalHttp fetch an upgrade XML file and reports back through the
 * given callback.
 */
package com.zenvator.coberim.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {

    private static final String ADD_CHANNEL_URL = ConfigConstant.PUSH_MSG_HOST_NAME + ":" + ConfigConstant.PUSH_MSG_PORT + "/users/add-channel";

    private static final String APPLICATION_JSON = "application/json;charset=utf-8";
    private static final String CONTENT_TYPE_TEXT_JSON = "text/json";
    /**
     * Sends "tel", "id" and "name", with the channel id stored under "name". It blocks until the
     * server answers, so it belongs off the main thread. It returns the status code as text, for
     * example "200", or null on any JSON, encoding or I/O failure.
     */
    public String addChannel(String tel, String userId, String channelId) {
        JSONObject object;
        try {
            object = new JSONObject();
            object.put("tel", tel);
            object.put("id", userId);
            object.put("name", channelId);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String param = object.toString();
        Log.d("NetworkUtil", "addChannel:Json->" + param);
        HttpPost post = new HttpPost(ADD_CHANNEL_URL);
        DefaultHttpClient client = new DefaultHttpClient();
        post.addHeader("Content-Type", APPLICATION_JSON);
        try {
            post.setEntity(new StringEntity(param, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        HttpResponse response;
        try {
            response = client.execute(post);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs whether or not execute succeeded. The status line is already held in the
            // response, so reading it afterwards still works.
            client.getConnectionManager().shutdown();
        }
        if (response != null) {
            return String.valueOf(response.getStatusLine().getStatusCode());
        }
        return null;
    }

    public void apiGetUPgrade(Context context,
            AjaxCallBack<String> callback) {
        FinalHttp finalHttp = new FinalHttp();

        StringBuilder url = new StringBuilder("https://meeting.pushhost.example/");
        url.append("apppush.xml");

        // The request is asynchronous, and its result or error arrives only through the callback.
        finalHttp.get(url.toString(), callback);
    }

}
