/*
 * Reads the user object of the login answer field by field, keeping Email and Name and skipping
 * every other field whole.
 */
package com.fenrilix.clouddrive.model.login;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;

/**
 * The signed-in user of the ClientLogin answer.
 * This type is parse-only, and toJson always throws.
 */
public class User implements StreamingJsonConverter {
    private static final String API_EMAIL = "Email";
    private static final String API_NAME = "Name";

    public String email;
    public String name;

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        while(parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            parser.nextToken();

            if(API_EMAIL.equals(name)) {
                email = parser.getValueAsString();
            }
            else if(API_NAME.equals(name)) {
                // The local name holds the JSON field name and hides the member, so this.name is
                // what stores the parsed value; the gateway test compares email with the mail used
                // to sign in.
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
