/*
 * Runs the Retrofit gateway API against a local GatewayStub that serves a temporary folder holding
 * a docs share of three text files and an empty photos share. Each test starts a fresh stub and
 * signs in with a fixed mail, then makes synchronous calls directly and asynchronous ones through
 * await, which drives Robolectric's main looper until the callback fires. The checks cover the
 * domain master's shares and filecache URLs, public link creation, paged journal fetches and the
 * 401 answer to an empty mail.
 */
package com.fenrilix.clouddrive.api;

import android.os.Looper;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fenrilix.clouddrive.model.PublicLinkApiResponse;
import com.fenrilix.clouddrive.model.fs.Chunk;
import com.fenrilix.clouddrive.model.fs.DomainMaster;
import com.fenrilix.clouddrive.model.login.UserData;
import com.fenrilix.clouddrive.service.converters.StreamingJsonConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import gateway.GatewayStub;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FenriLixClientGatewayTest {
    private static final String MAIL = "me@example.com";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private GatewayStub gateway;
    private FenriLixClientGatewayApi api;

    @Before
    public void setUp() throws IOException {
        // Each file's content is its own name, so every file is 5 bytes, the size the chunk test
        // expects for c.txt.
        File docs = folder.newFolder("docs");
        for (String name : new String[]{"a.txt", "b.txt", "c.txt"}) {
            Files.write(new File(docs, name).toPath(), name.getBytes());
        }
        folder.newFolder("photos");
        // The API is built only after start, from the base URL the stub reports.
        gateway = new GatewayStub(0, folder.getRoot());
        gateway.start();
        api = FenriLixClientGateway.create(gateway.getBaseUrl());
    }

    @After
    public void tearDown() {
        // Each test gets its own stub, stopped here before the next setUp starts another.
        gateway.stop();
    }

    @Test
    public void signsInAndCreatesAPublicLink() throws Exception {
        String token = signIn();
        // The assertions expect docs as the first managed share and photos as the second, and the
        // stub's own base URL as the only filecache URL.
        DomainMaster master = await(callback -> api.getDomainMaster(MAIL, token, 7, callback));
        assertEquals(MAIL, master.user.email);
        assertEquals("docs", master.managedShares.get(0).shareId);
        assertEquals("photos", master.managedShares.get(1).shareName);
        assertEquals(Arrays.asList(gateway.getBaseUrl()), master.filecacheUrls);

        // An anonymous converter is enough as a request body, since toBody only calls toJson,
        // which writes an object with a single InternalName field set to a.txt.
        StreamingJsonConverter body = new StreamingJsonConverter() {
            @Override
            public void fromJson(com.fasterxml.jackson.core.JsonParser parser) {
            }

            @Override
            public void toJson(JsonGenerator generator) throws IOException {
                generator.writeStartObject();
                generator.writeStringField("InternalName", "a.txt");
                generator.writeEndObject();
            }
        };
        PublicLinkApiResponse link = await(callback -> api.createPublicLink(master.cookie, body, callback));
        // The link is checked only by its prefix, since the test does not fix the segment after
        // /links/.
        assertTrue(link.url.startsWith(gateway.getBaseUrl() + "/links/"));
    }

    @Test
    public void signsInAsynchronously() throws Exception {
        UserData userData = await(callback -> api.validateUserAsync(MAIL, "secret", "id", "name", "type", "os", "hash", callback));
        assertNotNull(userData.token);
    }

    @Test
    public void fetchesTheJournalInChunks() {
        String token = signIn();
        // Paging by the third argument: from 0 the first page holds two files, the second being
        // b.txt at tick 2, and from 2 the rest holds only c.txt at tick 3.
        Chunk first = api.fetchChunk(token, "docs", 0L, null, 2L);
        assertEquals(2, first.files.size());
        assertEquals("b.txt", first.files.get(1).internalName);
        assertEquals(2, first.files.get(1).tick);

        Chunk rest = api.fetchChunk(token, "docs", 2L, null, 2L);
        assertEquals(1, rest.files.size());
        assertEquals("c.txt", rest.files.get(0).publicName);
        assertEquals(5, rest.files.get(0).fileSize);
        assertEquals(3, rest.files.get(0).tick);
    }

    @Test
    public void refusesASignInWithoutMail() {
        // An empty mail makes the synchronous call throw a RetrofitError that carries the HTTP
        // response, whose status the test expects to be 401.
        RetrofitError error = assertThrows(RetrofitError.class,
            () -> api.validateUser("", "secret", "id", "name", "type", "os", "hash"));
        assertEquals(401, error.getResponse().getStatus());
    }

    private String signIn() {
        return api.validateUser(MAIL, "secret", "id", "name", "type", "os", "hash").token;
    }

    private interface Call<T> {
        void start(Callback<T> callback);
    }

    /**
     * Starts an asynchronous call and runs the main looper until its callback has the answer.
     */
    private static <T> T await(Call<T> call) throws InterruptedException {
        // A one-element array lets the anonymous callback store the answer or the error, since
        // inner classes can capture only effectively final locals.
        Object[] result = new Object[1];
        call.start(new Callback<T>() {
            @Override
            public void success(T answer, Response response) {
                result[0] = answer;
            }

            @Override
            public void failure(RetrofitError error) {
                result[0] = error;
            }
        });
        // Retrofit hands callbacks to the main thread, which under Robolectric runs only when its
        // looper is idled; up to 500 rounds of 10 ms allow about five seconds before the loop
        // gives up with a null result.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A failure is rethrown so the test fails with the gateway's error; if the wait ran out,
        // null is returned and the caller's first use of the answer fails.
        if (result[0] instanceof RetrofitError) {
            throw (RetrofitError) result[0];
        }
        // The cast is unchecked because the array holds Object; a RetrofitError never reaches it,
        // having been thrown above.
        @SuppressWarnings("unchecked")
        T answer = (T) result[0];
        return answer;
    }
}
