/*
 * Declares the callback each API class uses to turn a response JSON object into a model.
 */
package com.belritro.xiaobo.net;

import org.json.JSONObject;

public class JsonParsers {
    public static interface JsonParser<T> {
        public T parse(JSONObject jsonObject) throws Exception;
    }
}
