package com.fenmera.elocker.console.core.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.fenmera.elocker.console.hardware.LockerDoorStatus;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Fastjson serializer that writes a LockerDoorStatus as its status code, the value LockerDoorStatusDeserializer reads.
 */
public class LockerDoorStatusSerializer implements ObjectSerializer {

    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        serializer.write(null == object ? null : ((LockerDoorStatus) object).status);
    }
}
