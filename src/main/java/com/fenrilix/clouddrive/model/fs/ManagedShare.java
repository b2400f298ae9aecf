/*
 * Reads one share object of the login answer field by field, keeping ShareId and ShareName and
 * skipping every other field together with any nested value.
 */
package com.fenrilix.clouddrive.model.fs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;

/**
 * A share of the ClientLogin answer that the user manages.
 * This type is parse-only, and toJson always throws.
 */
public class ManagedShare implements StreamingJsonConverter {
    private static final String API_SHARE_ID = "ShareId";
    private static final String API_SHARE_NAME = "ShareName";

    public String shareId;
    public String shareName;

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        while(parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            parser.nextToken();

            // Names are matched case-sensitively by equals; a field absent from the JSON leaves
            // its member null, and a repeated field keeps its last value.
            if(API_SHARE_ID.equals(name)) {
                shareId = parser.getValueAsString();
            }
            else if(API_SHARE_NAME.equals(name)) {
                shareName = parser.getValueAsString();
            }
            else {
                parser.skipChildren();
            }
        }
    }

    @Override
    public void toJson(JsonGenerator generator) {
        throw new UnsupportedOperationException();
    }
}
