package com.fenmera.elocker.console.core.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.fenmera.elocker.console.core.model.LockerBoxSize;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Fastjson serializer that writes a LockerBoxSize as its id, the value LockerBoxSizeDeserializer reads.
 */
public class LockerBoxSizeSerializer implements ObjectSerializer {

    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        serializer.write(null == object ? null : ((LockerBoxSize) object).getId());
    }
}
