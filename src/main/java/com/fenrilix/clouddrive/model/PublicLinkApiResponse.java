/*
 * Reads the JSON answer of a public link's creation with jackson's streaming parser and keeps only
 * its Url field.
 */
package com.fenrilix.clouddrive.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;

/**
 * The answer of a public link's creation.
 * This type is parse-only, and toJson always throws.
 */
public class PublicLinkApiResponse implements StreamingJsonConverter {
    private static final String API_URL = "Url";

    public String url;

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        // Each turn reads a field name, steps onto its value, and then takes it or skips it;
        // skipChildren passes over a whole nested object or array, so the loop stays at this
        // object's level until its END_OBJECT.
        while(parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            parser.nextToken();

            if(API_URL.equals(name)) {
                url = parser.getValueAsString();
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
