package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.GzipUtils;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.Map;

/**
 * Sends recorded CSV batches to the bulk endpoint through Volley.
 */
class KineticNetworkManager {
    /**
     * The base URL can be overridden with the system property kinetic.api.url.
     */
    private static final String API_BASE_URL = System.getProperty("kinetic.api.url", "https://transponder-staging.example/v2/kinetic/");
    private static final String API_BULK_URL = API_BASE_URL + "bulk/android";

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String CONTENT_TYPE_PLAIN = "text/plain";
    public static final String CONTENT_ENCODING_GZIP = "gzip";

    private static RequestQueue requestQueue;

    public static void reportToTransponder(Context context, final String stringData) {
        Log.e("KineticNetworkManager", stringData);

        StringRequest bulkRequest = new StringRequest(Request.Method.POST, API_BULK_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("KineticNetworkManager", "onResponse: " + response);
                        KineticDBOpenHelper kineticDBOpenHelper = new KineticDBOpenHelper(KineticMotionListener.getMotionService());
                        kineticDBOpenHelper.getReadableDatabase();
                        kineticDBOpenHelper.close();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.e("KineticNetworkManager", "onErrorResponse: " + error);
                        KineticDBOpenHelper kineticDBOpenHelper = new KineticDBOpenHelper(KineticMotionListener.getMotionService());
                        Log.e("KineticNetworkManager", kineticDBOpenHelper.getDatabaseName());
                    }
                }
        ) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return GzipUtils.compress(stringData);
                } catch (IOException e) {
                    return new byte[0];
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers declare plain text with gzip encoding, matching the body produced by
                // getBody.
                Map<String, String> headers = new ArrayMap<String, String>(2);
                headers.put(CONTENT_TYPE, CONTENT_TYPE_PLAIN);
                headers.put(CONTENT_ENCODING, CONTENT_ENCODING_GZIP);
                return headers;
            }
        };
        // One queue is created lazily and reused for every report, backed by the context passed on
        // the first call.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        requestQueue.add(bulkRequest);
    }
}
