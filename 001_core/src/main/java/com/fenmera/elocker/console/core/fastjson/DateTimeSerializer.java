/*
 * Writes a Joda DateTime as its toString text, ISO-8601 with offset, or JSON null for null.
 * DateTimeDeserializer reads that text back into a DateTime.
 */
package com.fenmera.elocker.console.core.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

import org.joda.time.DateTime;

/**
 * Fastjson serializer that writes a DateTime as its ISO-8601 text.
 */
public class DateTimeSerializer implements ObjectSerializer {

    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        serializer.write(null == object ? null : ((DateTime) object).toString());
    }
}
