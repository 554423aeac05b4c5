/*
 * Holds three shared Handler references and helpers that post a Message with a given "what" code
 * to one of them. Each helper does nothing when the handler is null, so sends before a handler is
 * assigned are dropped. Payloads travel in a Bundle under the keys "string" or "boolean", and the
 * receiver must read the same key. The int constants below are the "what" codes.
 */
package talbevan.com.smartdashcam.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class HandlerUtil {

    /**
     * Static and null until assigned from outside; every helper checks for null before use.
     */
    public static Handler handler_main_activity;
    public static Handler handler_page_record;
    public static Handler handler_page_setting;


    public static void sendStringMessage(Handler handler,String message, int what){
        if(handler!=null) {

            Message msg = handler.obtainMessage();
            msg.what = what;
            Bundle bundle = new Bundle();
            // A null message leaves the bundle empty, so the receiver's getString("string")
            // returns null.
            if(message!=null)bundle.putString("string", message);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    public static void sendMessage(Handler handler,int what){
        if(handler!=null) {

            Message msg = handler.obtainMessage();
            msg.what = what;
            Bundle bundle = new Bundle();
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    public static void sendBooleanMessage(Handler handler,boolean message, int what){
        if(handler!=null) {

            Message msg = handler.obtainMessage();
            msg.what = what;
            Bundle bundle = new Bundle();
            bundle.putBoolean("boolean", message);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Codes run 1 through 18 with no repeats; a new code must not reuse a value a handler already
     * switches on.
     */
    public static final int STOP_RECDORD_BY_CANT_DELETE_OLDEST_VIDEOS=1;
    public static final int STOP_RECDORD_BY_LOCK_REACH_MAX_CAPACITY=2;
    public static final int STOP_RECDORD_BY_LOW_STORAGE=3;
    public static final int ORIENTATION_CHANGE=4;
    public static final int CONNECT_GOOGLE_DRIVE=5;
    public static final int CHANGE_ACCOUNT_GOOGLE_DRIVE=6;
    public static final int CONNECT_GOOGLE_DRIVE_SUCCESSFUL=7;

    public static final int CANCEL_CONNECT_GOOGLE_DRIVE=8;
    public static final int CHANGE_THEME=9;

    public static final int DELAY_TURN_OFF_MONITOR=10;
    public static final int CHANGE_BRIGHTNESS=11;

    public static final int HIDE_BANNER=12;
    public static final int BUY_FULL_VERSION=13;
    public static final int HIDE_BUY_FULL_VERSION_BUTTON=14;

    public static final int ALOW_GOOGLE_DRIVE=15;
    public static final int OPEN_SETTING_PAGE=16;
    public static final int OPEN_VIDEOS_PAGE=17;
    public static final int OPEN_RECORD_PAGE=18;
}
