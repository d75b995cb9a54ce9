/*
 * Wraps an RpcRequest's params in a JSON envelope, POSTs it to SdkConfig.serverUrl, reads the
 * whole reply and maps it to an RpcResponse. Every failure, whether in building, sending, the HTTP
 * status or parsing, is folded into a CODE_NETWORK_ERROR response. The call blocks the calling
 * thread for the whole exchange.
 */
package cn.uc.paysdk.core.rpc;

import android.content.Context;

import cn.uc.paysdk.config.SdkConfig;
import cn.uc.paysdk.lib.logger.Logs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Desc: 向支付服务器(SdkConfig.serverUrl)发送JSON请求
 */
public class RpcClient {

    private static final String LOG_TAG = "RpcClient";
    /**
     * Applied to the connect and to each read separately, so a slow reply can take longer than 15
     * s in total.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * execute passes buildParams a fresh object to fill; a JSONException thrown there ends in the
     * catch as a network error.
     */
    public interface RpcRequest {
        String getServiceName();

        void buildParams(JSONObject object) throws JSONException;

        String getSignType();
    }

    /**
     * Never throws: a request that can't be sent or an answer that can't be read comes back as a
     * response with CODE_NETWORK_ERROR.
     */
    public static RpcResponse execute(Context context, RpcRequest request) {
        HttpURLConnection conn = null;
        try {
            JSONObject params = new JSONObject();
            request.buildParams(params);
            // The envelope has the form {"service":..., "sign_type":..., "params":{...}}; org.json
            // drops a key whose value is put as null.
            JSONObject body = new JSONObject();
            body.put("service", request.getServiceName());
            body.put("sign_type", request.getSignType());
            body.put("params", params);

            // An empty serverUrl throws MalformedURLException here, which becomes a network-error
            // response.
            conn = (HttpURLConnection) new URL(SdkConfig.serverUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the output stream finishes the request body before the reply is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // getInputStream throws for HTTP error statuses such as 500, so those also become
            // network errors; the loop copies the body in chunks of up to 4096 bytes until read
            // returns -1.
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    answer.write(buf, 0, n);
                }
            }
            // getInt throws when "code" is absent or not numeric, which is caught below. A missing
            // message becomes "", and missing data becomes null, which RpcResponse replaces with
            // an empty object.
            JSONObject json = new JSONObject(answer.toString("UTF-8"));
            return new RpcResponse(json.getInt("code"), json.optString("message"), json.optJSONObject("data"));
        } catch (Exception e) {
            // Logs.e formats this as "[-1] <service> Msg:<exception>"; the false upload flag has
            // no effect in Logs.
            Logs.e(LOG_TAG, RpcResponse.CODE_NETWORK_ERROR, request.getServiceName() + " Msg:" + e, false);
            // The exception's text becomes the message; null data becomes an empty object, so
            // callers can still read fields with opt methods.
            return new RpcResponse(RpcResponse.CODE_NETWORK_ERROR, String.valueOf(e), null);
        } finally {
            // Runs after the return value is built, on both paths; conn is still null if the
            // failure came before openConnection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
