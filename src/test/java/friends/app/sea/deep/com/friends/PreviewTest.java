/*
 * Opens the profile preview screen with a hand-built profile passed in the intent under
 * "intentData". It checks that the name, location, introduction and job are shown and that the
 * grid has one cell per photo. Tapping a photo must start the image viewer at that position, with
 * every photo listed as a URL that `ApiManager.getStaticUrl` builds from the stored path.
 */
package friends.app.sea.deep.com.friends;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.himangi.imagepreview.ImagePreviewActivity;
import com.himangi.imagepreview.PreviewFile;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.model.Profile;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    /**
     * Reads the visible text of the TextView with the given id.
     */
    private static String text(PreviewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void previewShowsTheProfileAndOpensItsPhotos() throws Exception {
        TestSupport.setUp();
        Profile profile = new Profile();
        profile.setName("Ines");
        profile.setLocation("Oslo");
        profile.setIntroduction("Hiking every weekend.");
        profile.setJob("Nurse");
        profile.setPhotos(Arrays.asList("/files/p1", "/files/p2"));

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                new Intent().putExtra("intentData", profile)).setup().get();
        assertEquals("Ines", text(preview, R.id.textName));
        assertEquals("Oslo", text(preview, R.id.textLocation));
        assertEquals("Hiking every weekend.", text(preview, R.id.textIntroduction));
        assertEquals("Nurse", text(preview, R.id.textDescription));
        GridView grid = preview.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());

        // Clicks position 1, the second photo, so the viewer must open at index 1.
        grid.performItemClick(null, 1, 1);
        Intent images = TestSupport.nextStarted(preview, ImagePreviewActivity.class);
        assertEquals(1, images.getIntExtra(ImagePreviewActivity.CURRENT_ITEM, -1));
        List<PreviewFile> files = (List<PreviewFile>) images.getSerializableExtra(ImagePreviewActivity.IMAGE_LIST);
        // The viewer gets full URLs, so the second entry equals the static URL built from
        // "/files/p2", and the list keeps both photos.
        assertEquals(ApiManager.getInstance().getStaticUrl("/files/p2"), files.get(1).getImageURL());
        assertEquals(2, files.size());
    }
}
