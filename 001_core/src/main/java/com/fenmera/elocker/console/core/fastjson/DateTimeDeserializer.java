/*
 * Turns a parsed JSON value into a Joda DateTime. Whatever the parser yields, ISO text or a
 * millisecond number, goes to DateTime's Object constructor, and a JSON null gives null.
 */
package com.fenmera.elocker.console.core.fastjson;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

/**
 * Fastjson deserializer that reads a DateTime from ISO-8601 text or epoch milliseconds.
 */
public class DateTimeDeserializer implements ObjectDeserializer {

    public int getFastMatchToken() {
        // Tells fastjson that a string literal is the token this field expects.
        return JSONToken.LITERAL_STRING;
    }

    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        Object value = parser.parse();
        return null == value ? null : (T) new DateTime(value);
    }
}
