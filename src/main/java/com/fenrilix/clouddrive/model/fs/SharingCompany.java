/*
 * Reads one company object of the login answer, keeping Id and Name and skipping any other field
 * together with its nested value.
 */
package com.fenrilix.clouddrive.model.fs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;

/**
 * A company of the ClientLogin answer that shares with the user.
 * This type is parse-only, and toJson always throws.
 */
public class SharingCompany implements StreamingJsonConverter {
    private static final String API_ID = "Id";
    private static final String API_NAME = "Name";

    public String id;
    public String name;

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        while(parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            parser.nextToken();

            if(API_ID.equals(name)) {
                id = parser.getValueAsString();
            }
            else if(API_NAME.equals(name)) {
                // this.name is needed because the loop's local name, which holds the current field
                // name, hides the member; without it the parsed value would overwrite the local
                // and the member would stay null.
                this.name = parser.getValueAsString();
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
