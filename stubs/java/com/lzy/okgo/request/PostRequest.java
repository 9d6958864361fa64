/*
 * Stand-in for OkGo's PostRequest, written for this app: a POST whose body is, in this order, the
 * text given to upJson or upString; a multipart form when file params exist; else a URL-encoded
 * form of the text params. With an upJson/upString body, text params go into the query.
 */
package com.lzy.okgo.request;

import java.io.File;
import java.net.URLConnection;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json;charset=utf-8");
    private static final MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain;charset=utf-8");
    private static final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");

    private RequestBody requestBody;

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest<T> upJson(String json) {
        requestBody = RequestBody.create(MEDIA_TYPE_JSON, json);
        return this;
    }

    public PostRequest<T> upString(String string) {
        return upString(string, MEDIA_TYPE_PLAIN);
    }

    public PostRequest<T> upString(String string, MediaType mediaType) {
        requestBody = RequestBody.create(mediaType, string);
        return this;
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    protected okhttp3.Request.Builder generateRequest() {
        if (requestBody != null) {
            // Text params always go into the query here; OkGo itself leaves them out of an upJson
            // or upString request unless isSpliceUrl(true) was set.
            return new okhttp3.Request.Builder().url(urlWithQuery()).post(requestBody);
        }
        RequestBody body;
        // Only file params make a multipart body here; OkGo also builds one when isMultipart(true)
        // was set, which this stub lacks.
        if (!params.fileParamsMap.isEmpty()) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> entry : params.urlParamsMap.entrySet()) {
                multipart.addFormDataPart(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, File> entry : params.fileParamsMap.entrySet()) {
                File file = entry.getValue();
                String type = URLConnection.guessContentTypeFromName(file.getName());
                MediaType mediaType = type == null ? MEDIA_TYPE_STREAM : MediaType.parse(type);
                multipart.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(mediaType, file));
            }
            body = multipart.build();
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.urlParamsMap.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            body = form.build();
        }
        return new okhttp3.Request.Builder().url(url).post(body);
    }
}
