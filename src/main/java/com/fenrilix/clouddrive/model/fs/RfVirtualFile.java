/*
 * Reads one file entry with jackson's streaming parser, matching six field names and skipping the
 * rest, and also serves as the row object that VirtualFilesDBA fills column by column.
 */
package com.fenrilix.clouddrive.model.fs;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import java.io.IOException;

/**
 * A file of a share: an entry of the gateway's journal, or a virtual_files row. This type is
 * parse-only, and toJson always throws.
 */
public class RfVirtualFile implements StreamingJsonConverter {
    private static final String API_SHARE_ID = "ShareId";
    private static final String API_INTERNAL_NAME = "InternalName";
    private static final String API_PARENT_ID = "ParentId";
    private static final String API_PUBLIC_NAME = "PublicName";
    private static final String API_FILE_SIZE = "FileSize";
    private static final String API_TICK = "Tick";

    public String shareId;
    public String internalName;
    public String parentId;
    public String publicName;
    public long fileSize;
    public long tick;
    /**
     * The virtual_files state column; the journal does not carry it.
     */
    public int state;

    @Override
    public void fromJson(JsonParser parser) throws IOException {
        while(parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            parser.nextToken();

            if(API_SHARE_ID.equals(name)) {
                shareId = parser.getValueAsString();
            }
            else if(API_INTERNAL_NAME.equals(name)) {
                internalName = parser.getValueAsString();
            }
            else if(API_PARENT_ID.equals(name)) {
                parentId = parser.getValueAsString();
            }
            else if(API_PUBLIC_NAME.equals(name)) {
                publicName = parser.getValueAsString();
            }
            else if(API_FILE_SIZE.equals(name)) {
                // getValueAsLong converts a number or a numeric string and gives 0 for a value it
                // cannot convert, such as null or other text; an absent field also leaves 0, so a
                // 0 here cannot tell a missing size from an empty file.
                fileSize = parser.getValueAsLong();
            }
            else if(API_TICK.equals(name)) {
                // The journal is paged by tick: in the gateway test, a fetch from tick 0 returns
                // b.txt at tick 2 as its second file, and a fetch from tick 2 returns c.txt at
                // tick 3.
                tick = parser.getValueAsLong();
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
