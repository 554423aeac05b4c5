/*
 * Drives the main activity through its tab buttons, Back presses and clicks, then checks the
 * results: the pager position, Utils.current_page, tab tints, view visibilities, started intents,
 * dialogs and toasts. Each test starts MainActivity with startMain from AppTest, which pauses and
 * destroys it after the test. Helpers idle the main looper after a click, so work the click posted
 * has run before anything is asserted. Purchase state comes from IabHelper.OWNED, which setUp
 * empties, so every test runs as the free version unless it fills OWNED before starting.
 */
package talbevan.com.smartdashcam;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import talbevan.com.smartdashcam.purchase.IabHelper;
import talbevan.com.smartdashcam.purchase.Purchase;
import talbevan.com.smartdashcam.purchase.PurchaseUtils;
import talbevan.com.smartdashcam.utils.Utils;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: tabs, Back, the cover, the help page, the ads and the purchase. */
public class MainScreenTest extends AppTest {

    private MainActivity main;

    /**
     * performClick calls the tab's listener directly, with no touch dispatch through the window as
     * in AppTest.click.
     */
    private void tab(int id) {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int page() {
        return ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
    }

    /**
     * Compares whole colour filters, so a tab tinted with the right colour but another PorterDuff
     * mode also fails.
     */
    private void assertTint(int id, int colour) {
        assertEquals(new PorterDuffColorFilter(app.getResources().getColor(colour), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) main.findViewById(id)).getColorFilter());
    }

    @Test
    public void tabsSwitchPagesAndTintTheSelectedOne() {
        main = startMain();
        int[] tabs = {R.id.btn_tab_record, R.id.btn_tab_play, R.id.btn_tab_setting, R.id.btn_tab_help};
        // Walks the tabs from last to first, so the first selection moves away from page 0 shown
        // at start. With selected running 3, 2, 1, 0, only tabs[selected] may carry COLOR_500[0];
        // the other three must carry the non-select tint.
        for (int selected = tabs.length - 1; selected >= 0; selected--) {
            tab(tabs[selected]);
            assertEquals(selected, page());
            assertEquals(selected, Utils.current_page);
            for (int i = 0; i < tabs.length; i++) {
                assertTint(tabs[i], i == selected ? Utils.COLOR_500[0] : R.color.btn_tab_tint_non_select);
            }
        }
    }

    @Test
    public void backGoesToTheRecordPageAndTwiceOnItExits() {
        main = startMain();
        tab(R.id.btn_tab_setting);
        // From any other page, Back first returns to page 0 without finishing.
        main.onBackPressed();
        assertEquals(0, page());
        assertFalse(main.isFinishing());

        // On the record page the first Back only shows the click_exit toast; the next Back
        // finishes the activity.
        main.onBackPressed();
        assertEquals(app.getString(R.string.click_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aTapOnTheCoverHidesIt() {
        main = startMain();
        // layout_cover is a static view of MainActivity, so the test makes it visible directly
        // before tapping it.
        MainActivity.layout_cover.setVisibility(View.VISIBLE);
        MainActivity.layout_cover.performClick();
        assertEquals(View.GONE, MainActivity.layout_cover.getVisibility());
    }

    @Test
    public void helpPageShowsTheHelpAsset() throws Exception {
        main = startMain();
        tab(R.id.btn_tab_help);
        WebView web = (WebView) page(HelpFragment.class).getView().findViewById(R.id.webView);
        // The page is checked to load the bundled asset, and the asset is opened to check that it
        // exists and is not empty.
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream help = app.getAssets().open("help.html")) {
            assertTrue(help.available() > 0);
        }
    }

    @Test
    public void adsShowOnTheRecordPageOfTheFreeVersionOnly() {
        main = startMain();
        View ad = main.findViewById(R.id.adView);
        View banner = main.findViewById(R.id.img_banner);
        // With nothing in OWNED both the ad and the banner show on the record page. They are
        // hidden as GONE on the videos page and shown again on return.
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());
        tab(R.id.btn_tab_play);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(View.GONE, banner.getVisibility());
        tab(R.id.btn_tab_record);
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    private void clickBannerFrame(int frame) {
        ImageView banner = (ImageView) main.findViewById(R.id.img_banner);
        ((AnimationDrawable) banner.getBackground()).selectDrawable(frame);
        banner.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bannerFramesOpenTheirPagesAndBuyingEndsUnpaid() {
        main = startMain();
        clickBannerFrame(1);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=talbevan.com.lite", link.getDataString());

        clickBannerFrame(2);
        AlertDialog purchase = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(purchase.isShowing());
        // After the purchase dialog's positive button, the stored status stays false and the ad
        // stays visible, so starting a purchase alone does not count as paid.
        purchase.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(PurchaseUtils.get_purchase_status(app));
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void aPurchaseFoundIsKeptAndRemovesTheAds() {
        // OWNED is filled before the start so the purchase check at startup finds it. The status
        // is then stored as true, and the ad views are not in the view tree at all (findViewById
        // returns null), which is more than being hidden.
        IabHelper.OWNED.addPurchase(new Purchase("inapp", PurchaseUtils.SKU_IPCAM, ""));
        main = startMain();
        assertTrue(PurchaseUtils.get_purchase_status(app));
        assertNull(main.findViewById(R.id.adView));
        assertNull(main.findViewById(R.id.img_banner));
    }

    @Test
    public void theSecondBrandsLayoutsHoldTheFirstBrandsViewsAndTheirOwn() {
        // Inflates the second brand's layouts without showing them. It checks that each holds the
        // view ids the first brand's code looks up, together with ids of its own.
        main = startMain();
        LayoutInflater inflater = main.getLayoutInflater();
        View record = inflater.inflate(R.layout.fragment_record_bernida, null);
        for (int id : new int[]{R.id.btn_round_record, R.id.frm_btn_setting, R.id.btn_round_setting,
                R.id.frm_btn_video, R.id.btn_round_video}) {
            assertNotNull(record.findViewById(id));
        }
        View play = inflater.inflate(R.layout.fragment_play_bernida, null);
        assertNotNull(play.findViewById(R.id.listview_video));
        assertNotNull(play.findViewById(R.id.btn_back));
        assertNotNull(inflater.inflate(R.layout.activity_main_bernida, null).findViewById(R.id.pager));
    }
}
