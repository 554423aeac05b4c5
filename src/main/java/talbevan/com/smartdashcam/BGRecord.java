package talbevan.com.smartdashcam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binding is not supported here: onBind always throws, so this service cannot be bound.
 */
public class BGRecord extends Service {
    public BGRecord() {
    }

    @Override
    public IBinder onBind(Intent i) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
