package com.fenrilix.clouddrive.model.fs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The answer of Catchup7: a page of a share's journal. This type is parse-only, and toJson always
 * throws.
 */
public class Chunk implements StreamingJsonConverter {
    private static final String API_FILES = "Files";

    public List<RfVirtualFile> files;

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        while(parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            parser.nextToken();

            if(API_FILES.equals(name)) {
                // As in DomainMaster, null gives an empty list and null elements are dropped.
                files = new ArrayList<>();

                if(parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    while(parser.nextToken() != JsonToken.END_ARRAY) {
                        if(parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                            RfVirtualFile file = new RfVirtualFile();
                            file.fromJson(parser);
                            files.add(file);
                        }
                    }
                }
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
