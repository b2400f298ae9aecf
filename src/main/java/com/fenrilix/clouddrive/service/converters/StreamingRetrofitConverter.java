/*
 * Bridges Retrofit's Converter to StreamingJsonConverter types: fromBody builds the asked class
 * through its no-argument constructor and lets it parse the body, and toBody lets an object write
 * itself into an in-memory UTF-8 buffer sent as JSON.
 */
package com.fenrilix.clouddrive.service.converters;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Retrofit's converter over StreamingJsonConverter: answers are read into the asked type through
 * fromJson, and bodies are written through toJson.
 */
public class StreamingRetrofitConverter implements Converter {
    private static final String MIME_TYPE = "application/json; charset=UTF-8";

    private final JsonFactory jsonFactory = new JsonFactory();

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try (JsonParser parser = jsonFactory.createParser(body.in())) {
            // type must be a plain Class that implements StreamingJsonConverter and has a
            // no-argument constructor; a generic type such as a List of chunks is not a Class and
            // fails this cast.
            StreamingJsonConverter result = (StreamingJsonConverter) ((Class<?>) type).getDeclaredConstructor().newInstance();
            // fromJson expects the parser on the object's START_OBJECT.
            parser.nextToken();
            result.fromJson(parser);
            return result;
        } catch (IOException | ReflectiveOperationException e) {
            // Parse errors, read errors and failures to build the class all reach Retrofit as one
            // ConversionException.
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the generator at the end of the try flushes its buffered output into bytes,
        // which is why the array is copied only after the block.
        try (JsonGenerator generator = jsonFactory.createGenerator(bytes, JsonEncoding.UTF8)) {
            ((StreamingJsonConverter) object).toJson(generator);
        } catch (IOException e) {
            // toBody declares no checked exception, so a write failure is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return new TypedByteArray(MIME_TYPE, bytes.toByteArray());
    }
}
