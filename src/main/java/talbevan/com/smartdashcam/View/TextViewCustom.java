package talbevan.com.smartdashcam.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text of the record page's timer and speed.
 */
public class TextViewCustom extends TextView {
    public TextViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
