/*
 * fastjson deserializer that reads a box-size field as an Integer and converts it with
 * LockerBoxSize.parse.
 */
package com.fenmera.elocker.console.core.fastjson;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.fenmera.elocker.console.core.model.LockerBoxSize;

import java.lang.reflect.Type;

public class LockerBoxSizeDeserializer implements ObjectDeserializer {

    /**
     * Advertises an integer literal as the expected token, matching the numeric size code in the
     * JSON.
     */
    public int getFastMatchToken() {
        return JSONToken.LITERAL_INT;
    }

    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // The cast to T is unchecked. The result is whatever LockerBoxSize.parse returns for the
        // parsed integer.
        return (T) LockerBoxSize.parse(parser.parseObject(Integer.class));
    }

}
