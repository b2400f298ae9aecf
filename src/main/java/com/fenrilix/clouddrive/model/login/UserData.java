/*
 * Parses the answer of Login2 with the streaming parser and keeps only Token, which the gateway
 * test passes on to later calls such as the domain master and chunk fetches.
 */
package com.fenrilix.clouddrive.model.login;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;

/**
 * The answer of Login2: the token that signs the later calls.
 * This type is parse-only, and toJson always throws.
 */
public class UserData implements StreamingJsonConverter {
    private static final String API_TOKEN = "Token";

    public String token;

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        while(parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            parser.nextToken();

            if(API_TOKEN.equals(name)) {
                // Stays null where the answer has no Token field or its value is null.
                token = parser.getValueAsString();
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
