/*
 * fastjson deserializer that turns a numeric status field into one of the shared LockerBoxStatus
 * instances through parse.
 */
package com.fenmera.elocker.console.core.fastjson;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.fenmera.elocker.console.core.enums.LockerBoxStatus;

import java.lang.reflect.Type;

public class LockerBoxStatusDeserializer implements ObjectDeserializer {

    public int getFastMatchToken() {
        return JSONToken.LITERAL_INT;
    }

    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // Codes other than 0, 1 and 2, or a JSON null, come back as a null status instead of
        // failing the whole parse.
        return (T) LockerBoxStatus.parse(parser.parseObject(Integer.class));
    }

}
