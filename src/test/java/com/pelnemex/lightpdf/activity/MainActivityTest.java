/*
 * Plays the Dart side of the "pdf_convert" channel against a running main screen, one test per
 * group of jobs: start-up, info queries, permissions, document search, local files, opened
 * documents, locked PDFs, account, payment and logging. A local API server started by the rule
 * answers the network calls. Robolectric shadows supply the settings page, permissions, content
 * providers and dialogs. The tests read Dart's call as answering directly. Its send returns a list
 * that they expect to stay empty until the screen replies, so asynchronous answers are either
 * idled for or polled with Await.until.
 */
package com.pelnemex.lightpdf.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.dratalor.accountui.ui.activity.AccountLoginActivity;
import com.dratalor.commondata.LoginDataManager;
import com.dratalor.commondata.bean.BaseUserInfo;
import com.google.gson.Gson;
import com.pelnemex.common.DeviceUtil;
import com.pelnemex.common.GooglePlayUtil;
import com.pelnemex.common.event.LiveEventBus;
import com.pelnemex.lightpdf.R;
import com.pelnemex.lightpdf.utils.FileUtils;
import com.pelnemex.lightpdf.utils.StoragePaths;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import server.ApiServer;
import server.FileRoutes;
import server.PaymentRoutes;
import testutil.ApiServerRule;
import testutil.Await;
import testutil.Dart;

/** Each job on the channel "pdf_convert", the Dart side played against the running main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The rule's server answers downloads, login, VIP grants, payments, feedback and uploads. Its
     * log and routes are what the assertions inspect.
     */
    @Rule
    public ApiServerRule api = new ApiServerRule();

    private final Context app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Writes the text, then backdates the modification time by hoursOld hours of 3,600,000 ms
     * each. For example, 25 hours sets it to now minus 90,000,000 ms. The cleanup test depends on
     * these ages.
     */
    private static File write(File file, String text, long hoursOld) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        file.setLastModified(System.currentTimeMillis() - hoursOld * 3_600_000L);
        return file;
    }

    private static File write(File file) throws IOException {
        // The default content is a PDF header followed by the file's name, so every file written
        // this way has distinct bytes and a non-zero size.
        return write(file, "%PDF-1.4 " + file.getName(), 0);
    }

    @Test
    public void theStartClearsOldCacheAndLogFilesThenPushesStartInitAppInfo() throws Exception {
        // The pairs bracket the expected limits: a 25-hour cache file and a 37-hour log must go,
        // while a 23-hour cache file and a 35-hour log must stay.
        File oldCache = write(new File(StoragePaths.cacheDir, "old.zip"), "x", 25);
        File newCache = write(new File(StoragePaths.cacheDir, "new.zip"), "x", 23);
        File oldLog = write(new File(StoragePaths.logDir, "old.log"), "x", 37);
        File newLog = write(new File(StoragePaths.logDir, "new.log"), "x", 35);
        Dart dart = new Dart(null);
        // The deletions are polled for rather than idled, because they complete without the main
        // looper being run.
        Await.until("the housekeeping", () -> !oldCache.exists() && !oldLog.exists());
        assertTrue(newCache.exists() && newLog.exists());

        // The startInitAppInfo push waits on the main looper. Nothing is pushed after 1900 ms of
        // looper time, and exactly one push appears once 2000 ms have passed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(dart.pushes.isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of(Map.of("type", "startInitAppInfo")), dart.pushes);
    }

    @Test
    public void appInfoVipParametersLanguageAMissingArgumentAndAnUnknownMethod() {
        Dart dart = new Dart(null);
        // The device id is read through the same utility the screen uses, so device_hash must
        // match it rather than a fixed value.
        String device = DeviceUtil.getNewDeviceId(app);
        Map<?, ?> info = (Map<?, ?>) dart.call("appInfo", null);
        assertEquals(device, info.get("device_hash"));
        assertEquals(263, info.get("product_id"));
        assertEquals(List.of(false, true, "en"), List.of(info.get("isCN"), info.get("isRelease"), info.get("language")));
        Map<?, ?> vip = (Map<?, ?>) dart.call("getVIPParameters", null);
        // getVIPParameters answers product_id as the string "263", while appInfo answers it as the
        // integer 263. The assertions pin both types.
        assertEquals(List.of(device, "263", "docs-android"), List.of(vip.get("device_hash"), vip.get("product_id"), vip.get("app_type")));
        assertEquals("en", dart.call("getSystemLanguageCode", null));

        // a handler that fails on a missing argument is answered with the engine's error
        assertEquals("error", ((List<?>) dart.call("searchFile", Map.of())).get(0));
        // convertToWord answers the integer 200, not a string, when given only a fileUrl.
        assertEquals(200, dart.call("convertToWord", Map.of("fileUrl", "a.pdf")));
    }

    @Test
    public void permissionCheckTellsAMissingPermissionAndRequestPermissionAsksForTheList() {
        Dart dart = new Dart(null);
        String read = Manifest.permission.READ_EXTERNAL_STORAGE;
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The key is spelled permissons, as the handler reads it. The answer is true while the
        // permission is not granted and false once grantPermissions adds it.
        assertEquals(true, dart.call("permissionCheck", Map.of("permissons", read)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(read);
        assertEquals(false, dart.call("permissionCheck", Map.of("permissons", read)));

        // requestPermission is sent without waiting for an answer. The shadow's last permission
        // request must carry both permissions, in the given order, and the given requestCode.
        dart.send("requestPermission", Map.of("permissons", List.of(read, write), "requestCode", 1089));
        ShadowActivity.PermissionsRequest request = shadowOf(dart.activity).getLastRequestedPermission();
        assertEquals(1089, request.requestCode);
        assertArrayEquals(new String[]{read, write}, request.requestedPermissions);
    }

    /** Holds MediaStore's answers back while set, as a slow device does. */
    private volatile CountDownLatch mediaStoreGate;

    /** MediaStore's files table as the device keeps it: a row for each file, found by its MIME type. */
    private ContentProvider mediaStore(File... files) {
        // The provider ignores the uri, selection and order arguments. It filters rows only by
        // whether a file's MIME type appears among the selection args.
        return new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // While a latch is set, every query blocks until it is counted down, which lets
                // two searches both reach MediaStore before either gets rows. The field is
                // volatile so a latch set on the test thread is seen by the querying threads.
                try {
                    if (mediaStoreGate != null) mediaStoreGate.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                MatrixCursor rows = new MatrixCursor(projection);
                for (File f : files) {
                    // The greedy pattern strips everything up to the last dot, so sheet.xlsx gives
                    // xlsx. A name with no dot is left whole and finds no type.
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.getName().replaceAll(".*\\.", ""));
                    // _id is the row count plus one, so ids run 1, 2 and so on over the rows
                    // actually added. Map.of rejects null values, so a file whose extension has no
                    // registered type would throw here.
                    Map<String, Object> row = Map.of("_id", rows.getCount() + 1, "_data", f.getPath(), "mime_type", mime,
                            "_size", f.length(), "date_added", 0, "title", f.getName());
                    // Each row is built in the caller's projection order, and a projected column
                    // that is absent from the map becomes null.
                    if (Arrays.asList(args).contains(mime)) rows.addRow(Arrays.stream(projection).map(row::get).toArray());
                }
                return rows;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
    }

    /**
     * Sets the all-files-access app-op for this app's uid and package. The search test uses
     * MODE_ERRORED to deny access and MODE_ALLOWED to grant it.
     */
    private void allFilesAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    @Test
    public void searchAsksForAllFilesAccessThenFindsTheDocumentsInTheFoldersAndMediaStore() throws Exception {
        // The provider looks types up in this map, so pdf and xlsx are registered before any query
        // runs.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("xlsx", "application/vnd.ms-excel");
        File download = new File(FileUtils.getDownloadDirectory(app));
        // Two files go in the download folder, but only mine.pdf matches a pdf search. notes.docx
        // checks that other types are left out.
        File mine = write(new File(download, "mine.pdf"));
        write(new File(download, "notes.docx"));
        File root = Environment.getExternalStorageDirectory();
        File ding = write(new File(root, "DingTalk/ding.pdf"));
        File whats = write(new File(root, "WhatsApp/Media/whats.pdf"));
        // MediaStore reports the two app-folder PDFs and a spreadsheet. The spreadsheet is
        // filtered out by type, and each app-folder PDF must appear once in allFiles even though
        // it is both on disk and in MediaStore.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY,
                mediaStore(ding, whats, write(new File(root, "Documents/sheet.xlsx"))));
        ShadowEnvironment.addExternalDir("emulated"); // the device's shared storage
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        Dart dart = new Dart(null);

        // a type the app does not know still opens the settings page, and nothing is searched
        List<Object> unknown = dart.send("searchFile", Map.of("type", "txt"));
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(dart.activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(unknown.isEmpty());

        // without all-files access the settings page opens; back from it without access, the groups are empty
        List<Object> answer = dart.send("searchFile", Map.of("type", "pdf"));
        ShadowActivity.IntentForResult settings = shadowOf(dart.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        shadowOf(dart.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        List<Object> none = List.of();
        assertEquals(List.of(Map.of("allFiles", none, "wechat", none, "QQ", none, "DingDing", none, "whatsApp", none)), answer);

        // granted there, the scan runs
        List<Object> scan = dart.send("getAndroidLocalFiles", Map.of("type", "pdf"));
        // getAndroidLocalFiles passes the same access check, so it also opens the settings page.
        // Access is granted before the result comes back, as returning from settings would do.
        settings = shadowOf(dart.activity).getNextStartedActivityForResult();
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(dart.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The scan's answer is polled for, since it arrives without further idling of the looper.
        Await.until("the scan", () -> !scan.isEmpty());
        Map<?, ?> found = (Map<?, ?>) scan.get(0);
        // allFiles is compared as a set, ignoring order. It must hold the download PDF plus both
        // app-folder PDFs.
        assertEquals(Set.of(mine.getPath(), ding.getPath(), whats.getPath()), new HashSet<>((List<?>) found.get("allFiles")));
        assertEquals(List.of(ding.getPath()), found.get("DingDing"));
        assertEquals(List.of(whats.getPath()), found.get("whatsApp"));
        // Groups with no matching file are absent from the map, whereas the denied case above
        // listed every group as an empty list.
        assertTrue(found.get("wechat") == null && found.get("QQ") == null);
        // with the access kept, a search runs at once
        assertEquals(found.keySet(), ((Map<?, ?>) dart.call("searchFile", Map.of("type", "pdf"))).keySet());
        // a file path picked after that search was answered answers nothing again
        LiveEventBus.get().with("filePath").setValue(mine.getPath());
        // Idling runs any main-looper observer of the filePath event before the next step starts.
        idle();

        // two searches at once each list every file once
        mediaStoreGate = new CountDownLatch(1);
        List<Object> first = dart.send("searchFile", Map.of("type", "pdf"));
        List<Object> second = dart.send("searchFile", Map.of("type", "pdf"));
        mediaStoreGate.countDown();
        // Each send list takes one answer, so a total of two means both searches have replied.
        Await.until("both searches", () -> first.size() + second.size() == 2);
        for (List<Object> search : List.of(first, second)) {
            assertEquals(3, ((List<?>) ((Map<?, ?>) search.get(0)).get("allFiles")).size());
        }
    }

    @Test
    public void aDownloadedDocumentIsListedOpenedSharedAndDeleted() throws Exception {
        byte[] bytes = "%PDF-1.4 report".getBytes();
        // The route serves these bytes under /files/report.pdf. gone.pdf has no entry, and the
        // download job answers it with an error triple.
        FileRoutes.of(api.server).files.put("report.pdf", bytes);
        Dart dart = new Dart(null);
        String url = api.server.url() + "/files/";
        assertEquals(List.of("error", "0", "download fail!"), dart.call("downloadFile", Map.of("url", url + "gone.pdf", "fileName", "gone.pdf")));
        // On success downloadFile answers the saved path, and the file there must hold exactly the
        // served bytes.
        String path = (String) dart.call("downloadFile", Map.of("url", url + "report.pdf", "fileName", "report.pdf"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));

        List<?> files = (List<?>) dart.call("getLocalFiles", null);
        assertEquals(1, files.size());
        Map<?, ?> item = (Map<?, ?>) files.get(0);
        // fileSize is a long, so bytes.length is cast; otherwise Integer would not equal Long in
        // the list comparison.
        assertEquals(List.of("report.pdf", path, (long) bytes.length), List.of(item.get("fileName"), item.get("filePath"), item.get("fileSize")));

        // The expected Uri is built with the same FileProvider authority the app uses, so preview
        // and share are checked for content Uris, not raw paths.
        Uri shared = FileProvider.getUriForFile(app, GooglePlayUtil.getAuthority(app), new File(path));
        dart.send("previewLocalFile", Map.of("fileUrl", path));
        Intent view = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_VIEW, shared, "application/pdf"), List.of(view.getAction(), view.getData(), view.getType()));
        assertEquals(true, dart.call("shareLocalFiles", Map.of("pathList", List.of(path))));
        // Sharing starts a chooser whose EXTRA_INTENT holds an ACTION_SEND intent carrying the
        // file's Uri in EXTRA_STREAM.
        Intent send = shadowOf(dart.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(List.of(Intent.ACTION_SEND, shared), List.of(send.getAction(), (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals(List.of("error", "0", "share fail!"), dart.call("shareLocalFiles", Map.of("pathList", List.of())));

        // After deletion the file is gone from disk and getLocalFiles answers an empty list. An
        // empty pathList is refused with its own error triple.
        assertEquals(true, dart.call("deleteLocalFile", Map.of("pathList", List.of(path))));
        assertFalse(new File(path).exists());
        assertEquals(List.of(), dart.call("getLocalFiles", null));
        assertEquals(List.of("error", "0", "delete fail"), dart.call("deleteLocalFile", Map.of("pathList", List.of())));
    }

    @Test
    public void aDocumentOpenedWithTheAppIsPushedWithItsTypeAndPath() throws Exception {
        Uri attachment = Uri.parse("content://com.mail.example/attachments/report.pdf");
        // The content Uri has no file behind it, and the resolver serves its bytes from this
        // supplier. The pushed path is therefore expected to point at a copy in the external
        // cache.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(attachment, () -> new ByteArrayInputStream("%PDF-1.4 a".getBytes()));
        Dart dart = new Dart(new Intent(Intent.ACTION_VIEW, attachment));
        File copy = new File(app.getExternalCacheDir(), "report.pdf");
        // The copy takes the Uri's last segment as its name, and the pdf extension decides the
        // pushed type.
        assertEquals(Map.of("type", "pdf", "localPath", copy.getPath()), dart.push("localPath"));
        assertEquals("%PDF-1.4 a", new String(Files.readAllBytes(copy.toPath())));

        // another copy of the same name is kept beside the first; a readable file is handed on as it is
        dart.screen.newIntent(new Intent(Intent.ACTION_VIEW, attachment));
        // A second copy under a name already taken gets (1) before the extension, so report.pdf
        // becomes report(1).pdf and the first copy is kept.
        assertEquals(Map.of("type", "pdf", "localPath", new File(app.getExternalCacheDir(), "report(1).pdf").getPath()), dart.push("localPath"));
        File doc = write(new File(app.getFilesDir(), "letter.docx"));
        // A file Uri is pushed with its own path and no copy is made. The docx extension is pushed
        // as type word.
        dart.screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(doc)));
        assertEquals(Map.of("type", "word", "localPath", doc.getPath()), dart.push("localPath"));
    }

    /**
     * Builds a one-page PDF and encrypts it only when a password is given. The given value is the
     * user password, and the owner password is that value with an owner- prefix.
     * Try-with-resources closes the document after it is saved under the app's files dir.
     */
    private File pdf(String name, String password) throws IOException {
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            if (password != null) document.protect(new StandardProtectionPolicy("owner-" + password, password, new AccessPermission()));
            File file = new File(app.getFilesDir(), name);
            document.save(file);
            return file;
        }
    }

    /**
     * Searches the view tree depth-first for the first EditText, which reaches the dialog's
     * password field without knowing its id. Returns null when the tree has none.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Builds the map isLockedPDF answers with. Map.of needs a non-null password, so the unlocked
     * cases pass an empty string.
     */
    private static Map<String, Object> lock(boolean locked, boolean succeeded, String password) {
        return Map.of("isLocked", locked, "isSucceeded", succeeded, "password", password);
    }

    @Test
    public void aPasswordProtectedPdfAsksForItsPasswordAndAPlainOneDoesNot() throws Exception {
        File plain = pdf("plain.pdf", null);
        File locked = pdf("locked.pdf", "s3cret");
        Dart dart = new Dart(null);
        // A plain PDF and the path of a docx that was never written both answer as unlocked and
        // succeeded, with an empty password.
        assertEquals(lock(false, true, ""), dart.call("isLockedPDF", Map.of("filePath", plain.getPath())));
        assertEquals(lock(false, true, ""), dart.call("isLockedPDF", Map.of("filePath", new File(app.getFilesDir(), "a.docx").getPath())));
        for (String password : List.of("wrong", "s3cret")) {
            // For a locked file the answer waits on the password dialog, so the list stays empty
            // until the positive button is clicked.
            List<Object> answer = dart.send("isLockedPDF", Map.of("filePath", locked.getPath()));
            assertTrue(answer.isEmpty());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.dialog_enter_pwd), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            field(dialog.getWindow().getDecorView()).setText(password);
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
            // A wrong password still answers isLocked true but isSucceeded false. In both rounds
            // the typed password is echoed back.
            assertEquals(List.of(lock(true, password.equals("s3cret"), password)), answer);
        }
    }

    /**
     * Takes the next intent started on the application and checks that it targets the login
     * screen. It then builds that screen from the intent and idles so its setup work runs.
     */
    private ActivityController<AccountLoginActivity> loginScreen() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AccountLoginActivity> screen = Robolectric.buildActivity(AccountLoginActivity.class, intent).setup();
        idle();
        return screen;
    }

    @Test
    public void loginThroughTheAccountScreensThenUserInfoVipInfoLogoutAndDeleteAccount() throws Exception {
        // The VIP grant is made before login, so the login answer below already carries
        // expired_at, period_type and status.
        ApiServer.User ann = api.server.createUser("ann@mail.example", null, "secret-1");
        api.server.grantVip(ann, 4_000_000_000L, "year");
        Dart dart = new Dart(null);
        // Before login, userInfo answers only isSuccess false, and vipInfo answers an error triple
        // with code 99.
        assertEquals(Map.of("isSuccess", false), dart.call("userInfo", null));
        assertEquals(List.of("error", "99", "user info is null"), dart.call("vipInfo", null));

        // the login screen closed answers false
        List<Object> answer = dart.send("login", null);
        loginScreen().pause().stop().destroy();
        idle();
        assertEquals(List.of(false), answer);

        List<Object> loggedIn = dart.send("login", null);
        AccountLoginActivity login = loginScreen().get();
        ((EditText) login.findViewById(R.id.et_account)).setText("ann@mail.example");
        ((EditText) login.findViewById(R.id.et_password)).setText("secret-1");
        Thread.sleep(1050); // the screen ignores a tap within a second of the last one
        login.findViewById(R.id.tv_login).performClick();
        Await.until("the login", () -> !loggedIn.isEmpty());
        Map<?, ?> user = (Map<?, ?>) loggedIn.get(0);
        // uid is compared as an Integer parsed from the server's string id, and expired_at as a
        // long, matching the types the answer carries.
        assertEquals(List.of(true, ann.apiToken, Integer.parseInt(ann.id), 4_000_000_000L, "year", 1), List.of(user.get("isSuccess"),
                user.get("api_token"), user.get("uid"), user.get("expired_at"), user.get("period_type"), user.get("status")));
        Map<?, ?> info = (Map<?, ?>) dart.call("userInfo", null);
        assertEquals(List.of(true, ann.apiToken, "ann", 1), List.of(info.get("isSuccess"), info.get("api_token"), info.get("nick_name"), info.get("has_password")));
        assertEquals(Map.of("isSuccess", true, "expired_at", 4_000_000_000L, "period_type", "year", "status", 1), dart.call("vipInfo", null));

        // logout is sent without waiting, yet userInfo called right after already answers
        // isSuccess false.
        dart.send("logout", null);
        assertEquals(Map.of("isSuccess", false), dart.call("userInfo", null));
        assertEquals(List.of("error", "99", "user info is null"), dart.call("vipInfo", null));

        // deleteAccount takes the identity token as its whole argument, not as a map. It launches
        // the delete page for result with request code 11000 and the token in extra_token.
        answer = dart.send("deleteAccount", "identity-7");
        ShadowActivity.IntentForResult page = shadowOf(dart.activity).getNextStartedActivityForResult();
        assertEquals(List.of(DeleteAccountActivity.class.getName(), 11000, "identity-7"),
                List.of(page.intent.getComponent().getClassName(), page.requestCode, page.intent.getStringExtra("extra_token")));
        // The result is fed back the way the delete page returns it: RESULT_OK with extra_suc
        // true, which the screen passes on as true.
        shadowOf(dart.activity).receiveResult(page.intent, Activity.RESULT_OK, new Intent().putExtra("extra_suc", true));
        idle();
        assertEquals(List.of(true), answer);
    }

    /**
     * Idles so the pay sheet is added, then finds it by the PayBottomDialog tag and returns the
     * root view of its dialog. requireDialog throws if the fragment has no dialog yet.
     */
    private static View sheet(Dart dart) {
        idle();
        DialogFragment sheet = (DialogFragment) dart.activity.getSupportFragmentManager().findFragmentByTag("PayBottomDialog");
        return sheet.requireDialog().findViewById(R.id.price_text).getRootView();
    }

    private static String text(View sheet, int id) {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    @Test
    public void purchaseOpensThePaySheetOfTheRegionAndAnswersItsOutcomeAndRestoreAnswers() {
        String token = api.server.login(api.server.createUser("ann@mail.example", null, "secret-1"));
        Dart dart = new Dart(null);
        // Map.of is wrapped in a HashMap so that the second purchase can add googleProductId and
        // replace currency and price with putAll.
        Map<String, Object> goods = new HashMap<>(Map.of("productId", "goods-cn", "title", "Year VIP", "currency", "¥", "price", "68", "identityToken", token));
        List<Object> answer = dart.send("purchaseGoos", goods);
        View sheet = sheet(dart);
        // Without googleProductId, the sheet shows currency and price joined together, so ¥ and 68
        // give ¥68.
        assertEquals(List.of("¥68", "Alipay"), List.of(text(sheet, R.id.price_text), text(sheet, R.id.option_one_title)));
        sheet.findViewById(R.id.option_one_layout).performClick();
        Await.until("the payment's end", () -> !answer.isEmpty());
        // Choosing the first option answers 1, and the first transaction the server recorded is
        // for goods-cn.
        assertEquals(List.of(1), answer);
        assertEquals("goods-cn", PaymentRoutes.of(api.server).transactions.values().iterator().next().goodsId);

        goods.putAll(Map.of("googleProductId", "vip_year", "currency", "$", "price", "9.99"));
        List<Object> overseas = dart.send("purchaseGoos", goods);
        sheet = sheet(dart);
        // With googleProductId set, the same sheet shows $9.99, and its second option is titled
        // Google Play.
        assertEquals(List.of("$9.99", "Google Play"), List.of(text(sheet, R.id.price_text), text(sheet, R.id.option_two_title)));
        ((DialogFragment) dart.activity.getSupportFragmentManager().findFragmentByTag("PayBottomDialog")).requireDialog().cancel();
        idle();
        // Cancelling the sheet's dialog answers the pending purchase with 3.
        assertEquals(List.of(3), overseas);

        assertEquals(true, dart.call("restorePurchase", null));
    }

    @Test
    public void feedbackUploadAndBehaviourLogReachTheirServers() throws Exception {
        Dart dart = new Dart(null);
        // The log file's path is passed as logDirectory, and the feedback entry the server keeps
        // must name that file among its attachments.
        File log = write(new File(app.getFilesDir(), "flutter.log"), "tap convert", 0);
        Map<String, Object> feedback = new HashMap<>(Map.of("email", "ann@mail.example", "description", "Conversion fails", "logDirectory", log.getPath()));
        assertEquals("200", dart.call("sendFeedback", feedback));
        String kept = api.server.log.get(0);
        assertTrue(kept, kept.startsWith("feedback from ann@mail.example: Conversion fails files [") && kept.contains("flutter.log"));
        feedback.put("description", " ");
        // A description that is a single space is refused with an error triple whose code and
        // message are empty.
        assertEquals(List.of("error", "", ""), dart.call("sendFeedback", feedback));

        Map<String, Object> upload = Map.of("path", write(new File(app.getFilesDir(), "report.pdf")).getPath());
        // Uploading before login is refused with code "099", a string with a leading zero.
        assertEquals(List.of("error", "099", "user info is null"), dart.call("uploadFileToOSS", upload));
        ApiServer.User ann = api.server.createUser("ann@mail.example", null, "secret-1");
        // Login data is saved straight into LoginDataManager from JSON holding only user_id and
        // api_token, which skips the login screens. It is cleared right after the upload, so later
        // calls in this test see no user.
        LoginDataManager.INSTANCE.saveDataInfo(new Gson().fromJson(
                "{\"user_id\":\"" + ann.id + "\",\"api_token\":\"" + api.server.login(ann) + "\"}", BaseUserInfo.class));
        Map<?, ?> resource = (Map<?, ?>) dart.call("uploadFileToOSS", upload);
        LoginDataManager.INSTANCE.clearDataInfo();
        // The server must log the upload with the returned resource id and product 263, and the
        // returned url must end with the uploaded file's name.
        assertTrue(api.server.log.contains("oss resource " + resource.get("id") + " for product 263"));
        assertTrue(resource.get("url").toString().endsWith("/report.pdf"));

        // A random action makes this test's line easy to pick out of the log file, even if the
        // file holds other lines.
        String action = "convert " + UUID.randomUUID();
        assertEquals(200, dart.call("BehviorLog", Map.of("id", "pdf_to_word", "action", action, "fileNum", 2, "other", "x")));
        // The tests expect behaviour logs under the temp dir, in
        // sls/wx-user-behavior/WxBehavior.log, as one JSON object per line. The line for this call
        // is found by its action text.
        File logstore = new File(System.getProperty("java.io.tmpdir"), "sls/wx-user-behavior/WxBehavior.log");
        String line = Files.readAllLines(logstore.toPath()).stream().filter(l -> l.contains(action)).findFirst().orElseThrow();
        Map<?, ?> sent = new Gson().fromJson(line, Map.class);
        // The id value becomes a key set to "1", and fileNum arrives as the string "2". The field
        // named other is dropped.
        assertEquals(List.of("1", "2"), List.of(sent.get("pdf_to_word"), sent.get("fileNum")));
        assertNull(sent.get("other"));
        // Without an id, the log call is refused with an error triple.
        assertEquals(List.of("error", "0", "BehviorLog fail!"), dart.call("BehviorLog", Map.of("action", action)));
    }
}
