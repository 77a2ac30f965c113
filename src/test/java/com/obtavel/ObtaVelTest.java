/*
 * Drives ObtaVel's public calls against the stub server in this JVM, which records only requests
 * whose sign it recomputed, so any recorded request also shows that the signing matched. setUp
 * empties the server's recorded lists, and init fakes a fresh install: it writes the package zip,
 * clears the SDK prefs and drops the static trackManager. The test then calls ObtaVel, settles
 * everything with answerRequests, and checks the callback answers and the recorded parameters.
 */
package com.obtavel;

import static com.obtavel.example.ExampleLauncher.answerRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.obtavel.stub.AnalyticsServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The jobs through ObtaVel, against the stub server started in this process. Each test calls
 * ObtaVel.init as ExampleApplication does, on a package file whose zip comment it chooses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
// the stub's JDK TLS server shares this JVM, and Conscrypt's EC parameters break the JDK's TLS set-up
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ObtaVelTest {

    /**
     * Bind data naming the same app id that the events in onEventCarriesMoney... expect, and the
     * same channel and data the server is expected to give for tc 1001, so local and fetched
     * answers assert alike.
     */
    private static final String LOCAL_BIND_DATA = "{\"app_id\":\"demo-app\",\"channel_id\":\"ch7\",\"data\":\"inviter=42\"}";

    /**
     * One server serves the whole class: it is started in startServer and stopped in stopServer,
     * and its recorded lists outlive each test, which is why setUp clears them.
     */
    private static AnalyticsServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // The path is relative to the working directory, so the tests must run from the directory
        // that holds stubs.
        server = new AnalyticsServer(new File("stubs/binddata.txt"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server.bindDataRequests.clear();
        server.events.clear();
    }

    /**
     * A first start of a new install, whose package carries this comment (none when null).
     */
    private void init(String comment) throws Exception {
        // The zip holds one empty entry, and only its comment varies between tests.
        File apk = folder.newFile();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        zip.closeEntry();
        zip.setComment(comment);
        zip.close();
        // Pointing sourceDir at the new file makes it the package that init reads.
        app.getApplicationInfo().sourceDir = apk.getPath();
        // Clearing the prefs and nulling the static trackManager let init run as a first start
        // again, although earlier tests already called it in this process.
        app.getSharedPreferences(SdkConstants.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        ReflectionHelpers.setStaticField(ObtaVel.class, "trackManager", null);
        ObtaVel.init(app);
    }

    private static ObtaVel.Callback collect(final List<BindData> answers) {
        return new ObtaVel.Callback() {
            @Override
            public void onValue(BindData data) {
                answers.add(data);
            }
        };
    }

    /**
     * Fails unless exactly one answer arrived once requests were settled, which catches a dropped
     * callback or a double one; the answer itself may be null.
     */
    private BindData bindData() throws InterruptedException {
        List<BindData> answers = new ArrayList<>();
        ObtaVel.getBindData(app, collect(answers));
        answerRequests();
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void bindDataInThePackageIsSavedWithNoRequest() throws Exception {
        init(LOCAL_BIND_DATA);
        BindData data = bindData();
        assertEquals("demo-app", data.getAppId());
        assertEquals("ch7", data.getChannelId());
        assertEquals("inviter=42", data.getData());

        // another app's bind data is not saved
        init("{\"app_id\":\"other-app\",\"channel_id\":\"ch8\",\"data\":\"x\"}");
        // The second init clears the prefs again, so the first app's data is gone and the foreign
        // data is not kept. The request list was not cleared in between, so isEmpty shows that
        // neither init asked the server.
        assertNull(bindData());
        assertTrue(server.bindDataRequests.isEmpty());
    }

    @Test
    public void trackCodeFetchesBindDataThatWaitingCallsGet() throws Exception {
        // The test expects the server to hold channel ch7 and data inviter=42 for tc 1001.
        init("{\"tc\":1001}");
        List<BindData> answers = new ArrayList<>();
        ObtaVel.getBindData(app, collect(answers));
        // The callback is not answered at once; it waits for the request.
        assertTrue(answers.isEmpty());
        // the last caller's context is collected before the answer comes
        ObtaVel.onEvent(new ContextWrapper(app), "open");
        ((WeakReference<?>) ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(ObtaVel.class, "trackManager"), "contextRef")).clear();
        // contextRef has been cleared by hand, as a garbage collection would clear it, and the
        // callback must still get the answer and the data must still be saved.
        answerRequests();
        // The tc is sent as the string "1001", although the comment holds a number.
        assertEquals("1001", server.bindDataRequests.get(0).get("tc"));
        assertEquals("ch7", answers.get(0).getChannelId());
        // saved, so later calls are answered from prefs
        assertEquals("inviter=42", bindData().getData());
    }

    @Test
    public void firstStartWithoutAKnownTrackCodeAnswersNull() throws Exception {
        // Each case is {package comment, tc the request must carry}. No comment and plain text
        // both send no tc; tc 42 is sent, but the server has no record for it and answers 404, and
        // every case expects a single null answer.
        String[][] cases = {{null, null}, {"downloaded from the store", null}, {"{\"tc\":42}", "42"}};
        for (String[] c : cases) {
            server.bindDataRequests.clear();
            init(c[0]);
            List<BindData> answers = new ArrayList<>();
            ObtaVel.getBindData(app, collect(answers));
            answerRequests();
            // A request is made even without a tc, so get(0) exists in every case; the list is
            // cleared at the top of the loop because init does not clear it.
            assertEquals(c[1], server.bindDataRequests.get(0).get("tc"));
            assertEquals(1, answers.size());
            assertNull(answers.get(0));
        }
    }

    @Test
    public void getBindDataOnceAnswersTheFirstCallOnly() throws Exception {
        init(LOCAL_BIND_DATA);
        List<BindData> answers = new ArrayList<>();
        ObtaVel.getBindDataOnce(app, collect(answers));
        // This second call comes before the first is answered, and it still gets no answer.
        ObtaVel.getBindDataOnce(app, collect(answers));
        answerRequests();
        assertEquals(1, answers.size());
        assertEquals("ch7", answers.get(0).getChannelId());
    }

    @Test
    public void onRegisterCutsTheNameAndSkipsAnEmptyOne() throws Exception {
        init(null);
        StringBuilder name = new StringBuilder();
        // Builds 200 digits of repeating 0 to 9, so the expected cut keeps its first 128
        // characters.
        for (int i = 0; i < 200; i++) {
            name.append(i % 10);
        }
        ObtaVel.onRegister(app, "");
        ObtaVel.onRegister(app, name.toString());
        answerRequests();
        // The empty name sends nothing, so the single recorded event is the one from the long
        // name.
        assertEquals(1, server.events.size());
        assertEquals("__register__", server.events.get(0).get("event_id"));
        assertEquals(name.substring(0, 128), server.events.get(0).get("event_value"));
    }

    @Test
    public void onEventCarriesMoneyAndChannelWithAnAcceptedSign() throws Exception {
        init("{\"tc\":1001}");
        // The server is expected to get the events in call order.
        ObtaVel.onEvent(app, "buy", 9.9);
        ObtaVel.onEvent(app, "open");
        answerRequests();
        // the stub keeps only requests whose sign it recomputed
        assertEquals(2, server.events.size());
        Map<String, String> buy = server.events.get(0);
        assertEquals("buy", buy.get("event_id"));
        // The money reaches the server as the string "9.9", and channel ch7 comes from the bind
        // data fetched for tc 1001. The event sent without money carries no event_value key at
        // all.
        assertEquals("9.9", buy.get("event_value"));
        assertEquals("ch7", buy.get("channel_id"));
        assertEquals("demo-app", buy.get("app_id"));
        assertEquals("open", server.events.get(1).get("event_id"));
        assertFalse(server.events.get(1).containsKey("event_value"));
    }

    @Test
    public void launchIsPostedOnceADay() throws Exception {
        init(null);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        answerRequests();
        // The pause and resume and the second activity all fall on the same day, so only the first
        // setup posts __launch__.
        activity.pause().resume();
        Robolectric.buildActivity(Activity.class).setup();
        answerRequests();
        assertEquals(1, server.events.size());
        assertEquals("__launch__", server.events.get(0).get("event_id"));
    }

    @Test
    public void withoutAppIdInitLogsAndCallsDoNothing() throws Exception {
        // Removing the app id from the package meta-data before init is expected to make init log
        // an ERROR under the ObtaVel tag. After that, getBindData answers null and nothing reaches
        // the server, even though the package holds bind data.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove(SdkConstants.APP_ID_META_KEY);
        init(LOCAL_BIND_DATA);
        boolean errorLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ObtaVel")) {
            // The flag stays true once any ERROR item is seen.
            errorLogged |= item.type == Log.ERROR;
        }
        assertTrue(errorLogged);
        assertNull(bindData());
        ObtaVel.onEvent(app, "buy");
        answerRequests();
        assertTrue(server.events.isEmpty());
        assertTrue(server.bindDataRequests.isEmpty());
    }
}
