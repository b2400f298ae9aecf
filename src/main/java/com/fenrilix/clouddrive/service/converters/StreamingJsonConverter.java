package com.fenrilix.clouddrive.service.converters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

/**
 * A type that reads and writes itself with jackson-core's streaming parser and generator.
 * fromJson starts with the parser on the object's START_OBJECT and ends on its END_OBJECT.
 */
public interface StreamingJsonConverter {
    void fromJson(JsonParser parser) throws IOException;

    void toJson(JsonGenerator generator) throws IOException;
}
