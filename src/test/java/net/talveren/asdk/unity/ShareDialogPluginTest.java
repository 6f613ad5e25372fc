/*
 * Tests the share dialog: the share URL built from its JSON parameters, the open and close
 * callbacks, and images stored under a key by setImage or setImageWithResize and posted with the
 * page. The show helper reads the body the page posted through PostingWebViewShadow, which keeps
 * it. It decodes that body as image= followed by URL-encoded Base64 image data.
 */
package net.talveren.asdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import net.talveren.asdk.core.util.Url;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

public class ShareDialogPluginTest extends UnityTestCase {

    private final ShareDialogPlugin plugin = ShareDialogPlugin.getInstance();

    /** Shows the dialog with this image key and gives the image it posted, or null. */
    private Bitmap show(String guid, String key) {
        plugin.show("Share", guid, "{\"message\":\"My score\",\"on\":\"timeline\"}", key);
        assertNull(expect(guid, "OnOpened"));
        assertEquals(Url.getServerUrl() + "/ui/share?message=My+score&on=timeline", shownUrl());
        // postData stays null when nothing was posted with the page.
        byte[] post = ((PostingWebViewShadow) Shadow.extract(shownPage())).postData;
        if (post == null) {
            return null;
        }
        String body = new String(post);
        assertEquals("image=", body.substring(0, 6));
        byte[] png = Base64.decode(Uri.decode(body.substring(6)), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void showThenDismiss() {
        show("s", "");
        plugin.dismiss();
        assertNull(expect("s", "OnClosed"));
    }

    @Test
    public void emptyParamsOpenTheDialogWithoutThem() {
        // With no parameters and a null key, the URL has no query.
        plugin.show("Share", "e", "", null);
        assertNull(expect("e", "OnOpened"));
        assertEquals(Url.getServerUrl() + "/ui/share", shownUrl());
    }

    @Test
    public void setImageThenShowPostsItOnce() {
        String key = plugin.setImage(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
        Bitmap image = show("a", key);
        assertEquals(30, image.getWidth());
        assertEquals(20, image.getHeight());
        // The key is used up by the first show, so the second show posts no image.
        assertNull(show("b", key));
    }

    @Test
    public void setImageWithResizeScalesTheShorterSide() {
        // The shorter side is scaled to the given size and the ratio is kept, so 800 by 1200 with
        // 400 gives 400 by 600.
        Bitmap tall = show("t", plugin.setImageWithResize(Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888), 400));
        assertEquals(400, tall.getWidth());
        assertEquals(600, tall.getHeight());
        // Here 300 is the shorter side, so 900 by 300 with 200 gives 600 by 200.
        Bitmap wide = show("w", plugin.setImageWithResize(Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888), 200));
        assertEquals(600, wide.getWidth());
        assertEquals(200, wide.getHeight());
        // A shorter side already below the size is not enlarged, so 100 by 50 stays 100 wide.
        Bitmap small = show("s", plugin.setImageWithResize(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 200));
        assertEquals(100, small.getWidth());
    }
}
