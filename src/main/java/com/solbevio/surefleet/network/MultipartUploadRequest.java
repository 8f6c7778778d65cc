/*
 * Sends a multipart POST made of text fields plus one file and passes the reply body to the
 * listener as a String. The constructor adds all parts to an Apache MultipartEntityBuilder once.
 * Volley later calls getBody to serialise them, which also records the multipart content type,
 * with its boundary, that getBodyContentType returns. Headers add a JSON Accept and the stored
 * access token.
 */
package com.solbevio.surefleet.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.solbevio.surefleet.App;
import com.solbevio.surefleet.R;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MultipartUploadRequest extends Request {

    private final Response.Listener<String> listener;
    private final File file;
    private MultipartEntityBuilder entityBuilder;
    private String fileName;
    private String fileFieldName;
    private String contentType;
    private Map<String, String> textParams;

    public MultipartUploadRequest(String url, Map<String, String> textParams, File file,
                                String fileName, String fileFieldName, Response.ErrorListener errorListener,
                                Response.Listener<String> listener){
        // Only the error listener goes to super, because Request takes just that one; the success
        // listener is kept here and called from deliverResponse.
        super(Request.Method.POST, url, errorListener);
        this.entityBuilder = MultipartEntityBuilder.create();
        this.listener = listener;
        this.file = file;
        this.textParams = textParams;
        this.fileFieldName = fileFieldName;
        this.fileName = fileName;

        // textParams must not be null, since its entries are read here in the constructor.
        buildMultipartEntity();

    }

    private void buildMultipartEntity() {
        for (Map.Entry<String, String> entry : textParams.entrySet()) {
            entityBuilder.addTextBody(entry.getKey(), entry.getValue());
        }
        // Text parts are added first, then the file. The file part is always declared as
        // image/jpg, whatever fileName says.
        entityBuilder.addBinaryBody(fileFieldName, file, ContentType.create("image/jpg"), fileName);
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;

        try {
            // Decodes using the charset named in the response headers. If Java does not support
            // that name, the platform default charset is used instead.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Object response) {
        // Bridges the raw Request type's Object callback to the String overload; the cast holds
        // because parseNetworkResponse only produces Strings.
        deliverResponse((String) response);
    }

    protected void deliverResponse(String response) {
        this.listener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley's base implementation returns an immutable empty map, so it is replaced with a
        // HashMap before anything is put into it.
        Map<String,String> headers = super.getHeaders();
        if (headers == null
                || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<String, String>();
        }
        headers.put("Accept", "application/json");

        String accessToken = App.getInstance().preferences.getString(App.getInstance().getString(R.string.access_token), "");
        // A missing token reads as "", giving the header value "Token token=" with nothing after
        // it.
        headers.put("Authorization", "Token token=" + accessToken);
        return headers;
    }

    // Set while the body is built in getBody()
    @Override
    public String getBodyContentType() {
        // Returns null before the first getBody call, since nothing else assigns contentType.
        return contentType;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Each call builds a new entity from the same builder, and the builder generates a
            // fresh boundary per build unless one is set. The content type must therefore be taken
            // from the same entity that writes the bytes.
            HttpEntity entity = entityBuilder.build();
            contentType = entity.getContentType().getValue();
            entity.writeTo(bos);
        } catch (IOException e) {
            // On failure the bytes written so far, possibly none, are still returned as the body.
            VolleyLog.e("IOException writing to ByteArrayOutputStream bos, building the multipart request.");
        }
        return bos.toByteArray();
    }
}
