/*
 * Checks the item viewers against the replacement server. MVViewerBase.getViewForItem picks a
 * viewer class by the item read from the database that loginAndSync filled. Building a viewer
 * starts the download of the item's files. What each viewer shows is polled with waitFor while
 * worker threads run. Further tests cover failed file downloads, the web viewer's error and
 * spinner handling (driven by calling its WebViewClient by hand) and reading a long UTF-8 page.
 */
package com.pelnoro.mobileview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelnoro.mobileview.controls.MVViewerBase;
import com.pelnoro.mobileview.controls.MVViewerImage;
import com.pelnoro.mobileview.controls.MVViewerImages;
import com.pelnoro.mobileview.controls.MVViewerPdf;
import com.pelnoro.mobileview.controls.MVViewerQuickNote;
import com.pelnoro.mobileview.controls.MVViewerUnsupported;
import com.pelnoro.mobileview.controls.MVViewerVideo;
import com.pelnoro.mobileview.controls.MVViewerWeb;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.objects.MVItemBase;
import com.pelnoro.mobileview.server.MVFileRequest;
import com.pelnoro.mobileview.server.MVServerStatusConstants;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.shared.objects.FileEx;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ViewersTest extends ServerTestBase {
    private static MVViewerBase viewer(long itemID) {
        Context context = ApplicationEx.getInstance();
        return MVViewerBase.getViewForItem(context, MVDatabase.getInstance().getItemForID(itemID, 1));
    }

    /** Whether every file the item's download job asks for is on disk. */
    private static boolean downloaded(long itemID) {
        // Returns false when the item's job asks for no files, so an item without files never
        // counts as downloaded and a waitFor on it times out.
        Collection<MVFile> files = MVItemBase.getObjectForItem(MVDatabase.getInstance().getItemForID(itemID, 1)).getRequestFiles();
        for (MVFile file : files)
            if (!file.getFile().exists())
                return false;
        return !files.isEmpty();
    }

    private static File file(String name) {
        return ApplicationEx.getInstance().getFile(name);
    }

    /** The width of the picture an image viewer shows, 0 while it shows none. */
    private static int shownWidth(MVViewerBase viewer) {
        // A missing drawable, a drawable that is not a BitmapDrawable, or one without a bitmap all
        // give 0, so waitFor keeps polling until the picture arrives.
        Drawable drawable = ((ImageView) viewer.findViewById(R.id.imgImage)).getDrawable();
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    private static String loadedUrl(MVViewerBase viewer) {
        // Null until the WebView has been asked to load something.
        return shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void eachItemTypeGetsItsViewerAndTheItemsFiles() throws Exception {
        loginAndSync("anna@example.com", "anna1234");
        // Items 100 to 106 each map to one viewer class. Item 108 is built only so its download
        // job runs.
        MVViewerBase image = viewer(100), pages = viewer(101), pdf = viewer(102), video = viewer(103),
                web = viewer(104), note = viewer(105), unsupported = viewer(106), withExtraFile = viewer(108);
        assertEquals(MVViewerImage.class, image.getClass());
        assertEquals(MVViewerImages.class, pages.getClass());
        assertEquals(MVViewerPdf.class, pdf.getClass());
        assertEquals(MVViewerVideo.class, video.getClass());
        assertEquals(MVViewerWeb.class, web.getClass());
        assertEquals(MVViewerQuickNote.class, note.getClass());
        assertEquals(MVViewerUnsupported.class, unsupported.getClass());

        // Item 104 is not waited on here: its viewer loads a server URL rather than a downloaded
        // file.
        for (long id : new long[] {100, 101, 102, 103, 105, 108})
            waitFor(() -> downloaded(id));
        assertTrue(file("reminder-notes.txt").exists());

        // The poster as the server drew it, 800 x 600.
        waitFor(() -> shownWidth(image) == 800);
        assertEquals(3, ((ListView) pages.findViewById(R.id.lvwPages)).getAdapter().getCount());
        assertEquals("102-Price list 2024-original", ((TextView) pdf.findViewById(R.id.vwPdf)).getText().toString());
        // The video viewer plays the downloaded file named 103 by its absolute path, which is only
        // set once the download is done.
        waitFor(() -> file("103").getAbsolutePath().equals(shadowOf((VideoView) video.findViewById(R.id.vwVideo)).getVideoURIString()));
        assertTrue(loadedUrl(web).startsWith(server.getUrl() + "/web?c=1&i=104&uniqueHash="));
        // The note's page is written to 105.html and loaded as a file URL. Its contents are then
        // read back to show the note text made it in.
        waitFor(() -> ("file://" + file("105.html").getAbsolutePath()).equals(loadedUrl(note)));
        assertTrue(new String(Files.readAllBytes(file("105.html").toPath()), "UTF-8").contains("Pizza in the canteen"));
    }

    @Test
    public void withoutTheServerDownloadedItemsStillShowAndOthersShowAnEmptyPage() {
        loginAndSync("anna@example.com", "anna1234");
        // Building the viewer once starts the image download. The server is stopped only after the
        // file is on disk. Afterwards the image still shows from disk, while the note, whose page
        // was never fetched, falls back to the empty asset page.
        viewer(100);
        waitFor(() -> downloaded(100));
        server.stop();

        MVViewerBase image = viewer(100);
        waitFor(() -> shownWidth(image) == 800);
        MVViewerBase note = viewer(105);
        waitFor(() -> "file:///android_asset/empty.html".equals(loadedUrl(note)));
    }

    /** A file the server refuses, or sends cut short, is reported as a network failure and not stored. */
    @Test
    public void aFailedFileDownloadIsReportedAndNothingIsStored() throws Exception {
        // The first URL is one the stub refuses. The second server declares 100 bytes more than it
        // sends and drops the connection. Both requests end as NETWORK, and the last check shows
        // no partial file is left.
        MVFile file = new MVFile();
        file.name = "picture";
        file.url = server.getUrl() + "/missing";
        MVFileRequest refused = new MVFileRequest(file);
        refused.go();
        assertEquals(MVServerStatusConstants.NETWORK, await(refused).status);

        file.url = otherServer("the first part of a picture", 100) + "/picture";
        MVFileRequest cut = new MVFileRequest(file);
        cut.go();
        assertEquals(MVServerStatusConstants.NETWORK, await(cut).status);
        assertFalse(file.getFile().exists());
    }

    /** The web viewer of item 104, once it has asked for its page. */
    private MVViewerBase webViewer() {
        loginAndSync("anna@example.com", "anna1234");
        MVViewerBase web = viewer(104);
        // Waits until the load URL starts with the server URL, so the tests below have the real
        // URL to replay callbacks with.
        waitFor(() -> loadedUrl(web) != null && loadedUrl(web).startsWith(server.getUrl()));
        return web;
    }

    /** A page that fails to load shows the error and its reload button, which loads it again; file pages read no other files. */
    @Test
    public void webPageThatFailsShowsReloadWhichLoadsItAgain() {
        MVViewerBase web = webViewer();
        WebView page = web.findViewById(R.id.webView);
        assertFalse(page.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());

        String url = loadedUrl(web);
        // Callbacks are replayed by hand in the order a real WebView would fire them: started,
        // error, then finished. The error view must still be visible after finish.
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, url, null);
        client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url);
        client.onPageFinished(page, url);
        assertEquals(View.VISIBLE, web.findViewById(R.id.vwError).getVisibility());

        // Reload must mark the viewer as loading straight away. A clean started/finished pair then
        // hides the error view.
        web.findViewById(R.id.cmdReload).performClick();
        assertTrue(web.isObjectLoading());
        client.onPageStarted(page, url, null);
        client.onPageFinished(page, url);
        assertEquals(View.GONE, web.findViewById(R.id.vwError).getVisibility());
    }

    /** A page that goes on to another page right after showing its content ends with the spinner hidden. */
    @Test
    public void webPageThatMovesOnAtOnceEndsWithTheSpinnerHidden() {
        MVViewerBase web = webViewer();
        WebView page = web.findViewById(R.id.webView);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The first page finishes and its evaluated JavaScript is answered with 120. The page then
        // moves to next, and false from shouldOverrideUrlLoading leaves that load to the WebView.
        // The looper is advanced 100 ms after the start and again after the finish, so delayed
        // posts run before the spinner is checked.
        String url = loadedUrl(web), next = url + "&page=2";
        client.onPageStarted(page, url, null);
        client.onPageFinished(page, url);
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("120");
        assertFalse(client.shouldOverrideUrlLoading(page, next));
        client.onPageStarted(page, next, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        client.onPageFinished(page, next);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.INVISIBLE, web.findViewById(R.id.vwBusy).getVisibility());
    }

    /** A quick note's page is read whole, also with a character across the reader's 8 KB steps. */
    @Test
    public void aLongPageIsReadWithItsCharactersWhole() throws Exception {
        // 8191 ASCII bytes followed by é, two bytes in UTF-8, put its bytes at offsets 8191 and
        // 8192, straddling the 8192-byte step. Decoding each step on its own would split the
        // character.
        String page = new String(new char[8191]).replace('\0', 'a') + "\u00e9";
        File file = file("/cache/quicknotes/page.html");
        Files.write(file.toPath(), page.getBytes(StandardCharsets.UTF_8));
        assertEquals(page, FileEx.readString(file));
    }
}
