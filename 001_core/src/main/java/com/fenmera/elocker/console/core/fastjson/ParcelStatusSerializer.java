package com.fenmera.elocker.console.core.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.fenmera.elocker.console.core.enums.ParcelStatus;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Fastjson serializer that writes a ParcelStatus as its constant name, the value ParcelStatusDeserializer reads.
 */
public class ParcelStatusSerializer implements ObjectSerializer {

    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        serializer.write(null == object ? null : ((ParcelStatus) object).name());
    }
}
