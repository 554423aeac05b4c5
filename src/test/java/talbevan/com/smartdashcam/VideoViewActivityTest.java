/*
 * Starts VideoViewActivity on a clip path under the app's files directory and checks that it plays
 * that path and shows the subtitle cue covering the playback position. The subtitles come from an
 * .srt file next to the clip with the same base name. subtitleAt seeks the VideoView and idles the
 * main looper for 250 ms, so the on-screen text can update before it is read.
 */
package talbevan.com.smartdashcam;

import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import talbevan.com.smartdashcam.utils.FileTxt;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {

    /**
     * Only the .srt beside this path is ever written; playback is checked through the path the
     * VideoView shadow recorded.
     */
    private final File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Dash Cam 1.mp4");

    private VideoViewActivity play() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class)
                .putExtra("path", clip.getPath());
        ActivityController<VideoViewActivity> controller = Robolectric.buildActivity(VideoViewActivity.class, intent).setup();
        return controller.get();
    }

    private static String subtitleAt(VideoViewActivity activity, int millis) {
        ((VideoView) activity.findViewById(R.id.video_view)).seekTo(millis);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        return ((TextView) activity.findViewById(R.id.txt_subtitle)).getText().toString();
    }

    @Test
    public void showsTheSubtitleOfTheSecondPlaying() {
        // The two cues span 0 to 1 s and 1 to 2 s, so seeks to 500 and 1500 ms fall inside the
        // first and the second cue. 2500 ms lies after both, so the text must be empty.
        FileTxt.WriteToFile("0\n00:00:00,000 --> 00:00:01,000\nDec 16, 2026 10:00:00  12.0 KM/h\n\n"
                + "1\n00:00:01,000 --> 00:00:02,000\nDec 16, 2026 10:00:01  14.5 KM/h\n\n",
                clip.getPath().replace(".mp4", ".srt"));
        VideoViewActivity activity = play();
        VideoView video = (VideoView) activity.findViewById(R.id.video_view);
        assertEquals(clip.getPath(), shadowOf(video).getVideoPath());

        assertEquals("Dec 16, 2026 10:00:00  12.0 KM/h", subtitleAt(activity, 500));
        assertEquals("Dec 16, 2026 10:00:01  14.5 KM/h", subtitleAt(activity, 1500));
        assertEquals("", subtitleAt(activity, 2500));
    }

    @Test
    public void aClipWithoutSubtitlesPlaysWithNoText() {
        VideoViewActivity activity = play();
        assertEquals(clip.getPath(), shadowOf((VideoView) activity.findViewById(R.id.video_view)).getVideoPath());
        assertEquals("", subtitleAt(activity, 500));
    }
}
