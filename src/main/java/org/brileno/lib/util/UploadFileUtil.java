/*
 * Uploads one file as a multipart POST holding a UTF-8 socket id text part and the file's bytes
 * under a caller-chosen key, and returns the response body without carriage returns.
 * uploadResources reads the whole file into memory through getBytesFromFile before any connection
 * is opened. Each caught failure returns null instead of throwing.
 */
package org.brileno.lib.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadFileUtil {

	public static String uploadResources(Context context, String serviceUrl,String socketId, File file, String mime, String fileKey, CustomMultiPartEntity.ProgressListener listener) {
		HttpClient client;
		HttpResponse response;
		HttpPost post = new HttpPost(serviceUrl);
		CustomMultiPartEntity multipart = new CustomMultiPartEntity(listener);
		String responseString = null;
		Log.d("uploadResources","File:Name->"+file.getName()+",length->"+file.length()+",Exists->"+file.exists());
		multipart.setCount(file.length());
		try{
			// String.valueOf turns a null socketId into the text "null" rather than failing.
			multipart.addPart("socketId", new StringBody(String.valueOf(socketId),Charset.forName("UTF-8")));
			byte[] data = null;
			try {
				data = getBytesFromFile(file);
				Log.d("UploadFileUtil", "uploadResources data length="+data.length);
			} catch (Exception e) {
				Log.e("UploadFileUtil", "Exception:upload resources.",e);
			}
			// getBytesFromFile reports failure with null, so an unreadable or shrunk file aborts
			// before any request is sent.
			if (data == null)
				return null;
			multipart.addPart(fileKey, new ByteArrayBody(data, mime, file.getName()));
			post.setEntity(multipart);
		} catch (UnsupportedEncodingException e) {
			Log.e("UploadFileUtil", "upload resource:UnsupportedEncodingException",e);
			return null;
		}
		client = new DefaultHttpClient();
		try {
			response = client.execute(post);
			if(response != null){
				responseString = EntityUtils.toString(response.getEntity());
				// Only carriage returns are stripped, so a body of "ok\r\n" comes back as "ok\n".
				responseString = responseString.replaceAll("\r", "");
			}else{
				responseString = null;
				Log.d("UploadFileUtil", "upload resource:failure->file:"+file.getName());
			}
		} catch (ClientProtocolException e) {
			Log.e("UploadFileUtil", "upload resource:ClientProtocolException",e);
			return null;
		} catch (IOException e) {
			Log.e("UploadFileUtil", "upload resource:IOException",e);
			return null;
		} finally {
			// Each call makes its own client, and shutting it down in finally releases its
			// connections on success and on error returns alike.
			client.getConnectionManager().shutdown();
		}
        return responseString;
	}

	public static byte[] getBytesFromFile(File file) {
		// The buffer size comes from the file length; a missing, unreadable or shortened file
		// yields null.
		byte[] ret = new byte[(int) file.length()];
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			int len = 0;
			// A single read may return fewer bytes than asked, so reads repeat until the buffer is
			// full; a 10-byte file read as 6 then 4 ends with len at 10, and an empty file skips
			// the loop.
			while (len != ret.length) {
				int n = inputStream.read(ret, len, ret.length - len);
				// A negative count means the stream ended before the length taken earlier.
				if (n < 0)
					return null;
				len += n;
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}
}
