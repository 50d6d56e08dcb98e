/*
 * fastjson deserializer that reads a parcel-status field as a string and maps it to a ParcelStatus
 * constant by exact name.
 */
package com.fenmera.elocker.console.core.fastjson;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.fenmera.elocker.console.core.enums.ParcelStatus;

import java.lang.reflect.Type;

public class ParcelStatusDeserializer implements ObjectDeserializer {

    public int getFastMatchToken() {
        return JSONToken.LITERAL_INT;
    }

    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // A name with no matching constant, such as a misspelled or lower-case one, becomes null
        // instead of raising an error the way enum valueOf would.
        return (T) ParcelStatus.getParcelStatusByName(parser.parseObject(String.class));
    }

}
