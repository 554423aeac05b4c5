/*
 * Plays the clip named by the "path" extra with standard media controls and overlays subtitle text
 * taken from the .srt of the same name. A Runnable polls the playback position on the main thread
 * every 200 ms and shows the text for the current whole second; onResume starts that polling, but
 * only when subtitles were parsed, and onPause stops it.
 */
package talbevan.com.smartdashcam;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import talbevan.com.smartdashcam.utils.FileTxt;

import java.util.ArrayList;

/**
 * Plays the clip at the extra "path" and shows over it, each second, that second's text from the
 * clip's .srt.
 */
public class VideoViewActivity extends AppCompatActivity {

    private VideoView videoView;
    private TextView txt_subtitle;
    /** One text a second of the clip; null when the clip has no readable .srt. */
    private ArrayList<String> subtitles;
    /**
     * Created with the activity, so it posts to the main thread, where the views may be touched.
     */
    private final Handler handler = new Handler();

    private final Runnable showSubtitle = new Runnable() {
        @Override
        public void run() {
            // Milliseconds to a whole-second index, e.g. 2500 ms gives 2; beyond the list the text
            // is cleared.
            int second = videoView.getCurrentPosition() / 1000;
            txt_subtitle.setText(second < subtitles.size() ? subtitles.get(second) : "");
            // Polling five times a second keeps the text within about 200 ms of each second's
            // change.
            handler.postDelayed(this, 200);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        // The launching intent must carry the "path" extra; without extras this call fails.
        String path = getIntent().getExtras().getString("path");

        videoView = (VideoView) findViewById(R.id.video_view);
        txt_subtitle = (TextView) findViewById(R.id.txt_subtitle);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoPath(path);

        // The subtitle file is the clip's path with ".mp4" replaced by ".srt".
        subtitles = FileTxt.parse_SRT(path.replace(".mp4", ".srt"));
        videoView.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Runnable dereferences subtitles, so it is posted only when they were parsed.
        if (subtitles != null) {
            handler.post(showSubtitle);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(showSubtitle);
    }
}
