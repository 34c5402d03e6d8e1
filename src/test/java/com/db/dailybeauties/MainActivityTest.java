/*
 * Drives MainActivity under Robolectric against a local HTTPS server that serves generated
 * pictures as a photo blog. It checks the first page of cards, paging on scroll, the no-network
 * dialog, picture sizing, setting a wallpaper and the ads. One server is started for the whole
 * class, and Enums.tumblrHost is pointed at it before every test. Background tasks run on their
 * own threads while waitFor idles the main looper until a condition holds. Tests that need a fixed
 * order route new AsyncTasks into a list and run them one by one through runInTurn.
 */
package com.db.dailybeauties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.db.dailybeauties.data.DBGallery;
import com.db.dailybeauties.data.Enums;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import tumblr.TumblrApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static, so the first test starts it and later tests in the same JVM reuse it.
     */
    private static HttpsServer server;

    @Before
    public void startTumblrApi() throws Exception {
        if (server == null) {
            // 23 pictures of 400x200, each of its own colour: a page of 20 posts, then one of 3.
            File pictures = Files.createTempDirectory("pictures").toFile();
            for (int i = 0; i < 23; i++) {
                BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
                Graphics graphics = image.getGraphics();
                // Red 10 i, green 255 - 10 i, blue 128, so the green channel names the picture:
                // picture 0 has green 255 and picture 22 has green 35.
                graphics.setColor(new Color(i * 10, 255 - i * 10, 128));
                graphics.fillRect(0, 0, 400, 200);
                // The two-digit names 00 to 22 sort in numeric order, so file i becomes post id i
                // + 1 on the server.
                ImageIO.write(image, "png", new File(pictures, String.format("%02d.png", i)));
            }
            // Port 0 lets the system choose a free port, which is read back below.
            server = TumblrApiServer.start(0, pictures);
        }
        // Set on every test because the field defaults to the public API, and one test points it
        // at a closed port.
        Enums.tumblrHost = "localhost:" + server.getAddress().getPort();
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static RecyclerView cardList(MainActivity activity) {
        // The fragment tagged PICTURE_MAIN must have the RecyclerView as its root view, or this
        // cast fails.
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag("PICTURE_MAIN").getView();
    }

    /** Runs the main looper until done holds, while background tasks and the stand-in answer. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A 30-second deadline with 10 ms sleeps gives background threads time to finish. Each
        // idle then delivers whatever onPostExecute calls they have posted.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static RecyclerView loadedCardList(MainActivity activity) throws InterruptedException {
        RecyclerView list = cardList(activity);
        // A set adapter is taken as the sign that the first page has arrived.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static ImageView picture(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null while the position has no bound view holder, for example after it scrolls away.
        return holder == null ? null : (ImageView) holder.itemView.findViewById(R.id.picture);
    }

    private static Bitmap pictureOf(RecyclerView list, int position) throws InterruptedException {
        // Both the holder and a drawable are awaited, because the picture is downloaded only after
        // the card is bound.
        waitFor(() -> picture(list, position) != null && picture(list, position).getDrawable() != null);
        return ((BitmapDrawable) picture(list, position).getDrawable()).getBitmap();
    }

    /** Runs the held tasks in turn, each answering before the next, and checks that every card
     *  shows its own post's picture or none: picture i is green 255 - 10 i. */
    private static void runInTurn(List<Runnable> tasks, RecyclerView list) {
        while (!tasks.isEmpty()) {
            // Each held task runs here on the test thread, and the idle delivers its result before
            // the next one starts.
            tasks.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < list.getChildCount(); c++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(c));
                BitmapDrawable shown = (BitmapDrawable) ((ImageView) holder.itemView.findViewById(R.id.picture)).getDrawable();
                // ">> 8 & 0xff" takes the green byte of the ARGB pixel. The card at layout
                // position 3 must show green 225 or nothing, so a picture that lands on a rebound
                // card fails here.
                assertTrue(shown == null || (shown.getBitmap().getPixel(0, 0) >> 8 & 0xff) == 255 - 10 * holder.getLayoutPosition());
            }
        }
    }

    @Test
    public void startsWithThePictureListFragment() {
        MainActivity activity = start();
        assertEquals(R.id.mainIndexCardList, cardList(activity).getId());
    }

    @Test
    public void restoreActionBarShowsTheTitle() {
        MainActivity activity = start();
        activity.restoreActionBar();
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, actionBar.getNavigationMode());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);
        assertEquals(activity.getTitle(), actionBar.getTitle());
    }

    @Test
    public void opensWithOneCardPerPostOfTheFirstPage() throws Exception {
        RecyclerView list = loadedCardList(start());
        // 20 is the server's page size when no limit is sent, and ids start at 1.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals(1L, (long) DBGallery.posts.get(0).getId());
    }

    @Test
    public void scrollingToTheEndAddsTheNextPageOnce() throws Exception {
        RecyclerView list = loadedCardList(start());
        RecyclerView.Adapter adapter = list.getAdapter();
        List<?> posts = DBGallery.posts;
        // 100000 pixels is far more than 20 cards, so this reaches the end of the list.
        list.scrollBy(0, 100000);
        assertEquals("Loading...", ShadowToast.getTextOfLatestToast());
        // A second scroll at the same total, before the page is in, asks for nothing.
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        // The toast count stays at one, showing that the second scroll started no load.
        assertEquals(1, ShadowToast.shownToastCount());
        waitFor(() -> adapter.getItemCount() == 23);
        // The same adapter and the same list object are kept, grown in place. Post 21 at index 20
        // is the picture from file 20.png.
        assertSame(adapter, list.getAdapter());
        assertSame(posts, DBGallery.posts);
        assertEquals(21L, (long) DBGallery.posts.get(20).getId());
    }

    @Test
    public void networkErrorsShowTheNoNetworkDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the post-list task fails before any request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No Network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A later page whose request can't reach the API.
        ShadowAlertDialog.reset();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        RecyclerView list = loadedCardList(start());
        // Port 0 gives a free port, and once the socket closes nothing listens there, so the
        // request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            Enums.tumblrHost = "localhost:" + closed.getLocalPort();
        }
        list.scrollBy(0, 100000);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No Network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Once the API answers again, scrolling at the end asks for that page again.
        Enums.tumblrHost = "localhost:" + server.getAddress().getPort();
        // The scroll pair is repeated on every poll, since a request started while the host was
        // closed fails. The loop ends when all 23 posts are in.
        waitFor(() -> {
            list.scrollBy(0, -10);
            list.scrollBy(0, 10);
            return list.getAdapter().getItemCount() == 23;
        });
    }

    @Test
    public void cardShowsTheWidestPictureThatFitsTheScreen() throws Exception {
        RecyclerView list = loadedCardList(start());
        // The sizes are 400, 250, 100 and 75 wide; the screen is 320.
        Bitmap bitmap = pictureOf(list, 0);
        assertEquals(250, bitmap.getWidth());
        // Once laid out, the card's minimum height must match the picture's measured height.
        waitFor(() -> list.getChildAt(0).getMinimumHeight() == picture(list, 0).getMeasuredHeight());
        // A fast scroll binds cards again before their pictures are in.
        List<Runnable> downloads = new ArrayList<>();
        // From here on, each new AsyncTask is added to this list instead of running.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        // Scrolling binds new posts to the recycled cards while downloads for their old posts are
        // still held.
        list.scrollBy(0, 100000);
        runInTurn(downloads, list);
    }

    @Test
    public void longPressSetsThatCardsPictureAsWallpaper() throws Exception {
        MainActivity activity = start();
        RecyclerView list = loadedCardList(activity);
        Bitmap first = pictureOf(list, 0), second = pictureOf(list, 1);
        assertTrue(picture(list, 1).performLongClick());
        // Item 0 of the long-press dialog sets the wallpaper. The wallpaper must equal card 1's
        // bitmap and differ from card 0's, whose colour differs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertTrue(second.sameAs(wallpaper));
        assertTrue(!first.sameAs(wallpaper));
        // A page that comes in while the menu is open binds the cards again and their pictures
        // wait: card 1 leaves the screen, then card 0 has no picture. Neither sets a wallpaper.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Card 1 is tried first, then card 0, each after the tasks held so far have been drained.
        for (int position = 1; position >= 0; position--) {
            runInTurn(tasks, list);
            assertTrue(picture(list, position).performLongClick());
            ((MainActivity.PlaceholderFragment) activity.getSupportFragmentManager().findFragmentByTag("PICTURE_MAIN"))
                    .refreshApp(list.getAdapter().getItemCount(), 2);
            // The first task held since the drain runs directly. The wait then idles the looper
            // until no view holds position 1.
            tasks.remove(0).run();
            waitFor(() -> list.getLayoutManager().findViewByPosition(1) == null);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            // Choosing the menu item after the rebind must give this toast instead of changing the
            // wallpaper.
            assertEquals("Wallpaper not set", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void showsTheBannerAndTheInterstitial() {
        // An activity left before its ads are due shows none.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        MainActivity activity = start();
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.linearLayout);
        // After 2 seconds of main-looper time, the banner must be the last child of the layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        // At 15 seconds in total, exactly one interstitial is logged across both activities, so
        // the destroyed one must have shown none.
        assertEquals(1, ShadowLog.getLogsForTag("Ads").stream()
                .filter(log -> log.msg.equals("Interstitial " + Enums.interstitialAdUnitId + " is shown")).count());
    }
}
