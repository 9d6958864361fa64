/*
 * Stand-in for OkGo's StringCallback, written for this app: hands the answer's body on as a
 * String (decoded with the charset of its Content-Type, UTF-8 by default).
 */
package com.lzy.okgo.callback;

import okhttp3.ResponseBody;

public abstract class StringCallback extends AbsCallback<String> {

    @Override
    public String convertResponse(okhttp3.Response response) throws Throwable {
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        try {
            return body.string();
        } finally {
            response.close();
        }
    }
}
