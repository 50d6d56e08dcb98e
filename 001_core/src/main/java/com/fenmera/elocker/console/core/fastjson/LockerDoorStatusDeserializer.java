/*
 * fastjson deserializer that reads a door-status field as an Integer and hands it to the hardware
 * LockerDoorStatus.parse.
 */
package com.fenmera.elocker.console.core.fastjson;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.fenmera.elocker.console.hardware.LockerDoorStatus;

import java.lang.reflect.Type;

public class LockerDoorStatusDeserializer implements ObjectDeserializer {

    public int getFastMatchToken() {
        return JSONToken.LITERAL_INT;
    }

    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // The unchecked cast to T depends on the caller asking for LockerDoorStatus. How codes map
        // is decided entirely by LockerDoorStatus.parse.
        return (T) LockerDoorStatus.parse(parser.parseObject(Integer.class));
    }

}
