package com.fenrilix.clouddrive.model.fs;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fenrilix.clouddrive.service.converters.StreamingRetrofitConverter;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DomainMasterTest {

    @Test
    public void parsesTheClientLoginAnswer() throws IOException {
        DomainMaster master = parse("{\"User\":{\"Email\":\"me@example.com\",\"Name\":\"Me\"},"
            + "\"ManagedShares\":[{\"ShareId\":\"s1\",\"ShareName\":\"Docs\"},null,{\"ShareId\":\"s2\",\"ShareName\":\"Photos\"}],"
            + "\"Extra\":{\"Nested\":[1,{\"Cookie\":\"wrong\"}]},"
            + "\"Cookie\":\"c00kie\","
            + "\"SharingCompanies\":[{\"Id\":\"7\",\"Name\":\"Acme\"},{\"Id\":\"8\",\"Name\":\"Initech\"}],"
            + "\"FilecacheUrls\":[\"https://a\",\"https://b\"]}");

        assertEquals("me@example.com", master.user.email);
        assertEquals("Me", master.user.name);
        assertEquals(2, master.managedShares.size());
        assertEquals("s2", master.managedShares.get(1).shareId);
        assertEquals("Photos", master.managedShares.get(1).shareName);
        assertEquals("c00kie", master.cookie);
        assertEquals(2, master.sharingCompanies.size());
        assertEquals("Initech", master.sharingCompanies.get(1).name);
        assertEquals(Arrays.asList("https://a", "https://b"), master.filecacheUrls);
    }

    @Test
    public void nullSharesGiveAnEmptyListAndAbsentOnesNull() throws IOException {
        assertTrue(parse("{\"ManagedShares\":null}").managedShares.isEmpty());
        assertNull(parse("{\"Cookie\":\"c\"}").managedShares);
    }

    @Test
    public void converterReadsACatchupAnswerIntoAChunk() throws Exception {
        String json = "{\"Files\":[{\"ShareId\":\"s1\",\"InternalName\":\"i1\",\"ParentId\":\"p1\","
            + "\"PublicName\":\"a.txt\",\"FileSize\":12,\"Tick\":3}]}";
        Chunk chunk = (Chunk) new StreamingRetrofitConverter().fromBody(
            new TypedByteArray("application/json", json.getBytes(StandardCharsets.UTF_8)), Chunk.class);

        RfVirtualFile file = chunk.files.get(0);
        assertEquals(1, chunk.files.size());
        assertEquals("i1", file.internalName);
        assertEquals("a.txt", file.publicName);
        assertEquals(12, file.fileSize);
        assertEquals(3, file.tick);
    }

    private static DomainMaster parse(String json) throws IOException {
        DomainMaster master = new DomainMaster();
        try (JsonParser parser = new JsonFactory().createParser(json)) {
            parser.nextToken();
            master.fromJson(parser);
        }
        return master;
    }
}
