/*
 * Keeps a paid-version flag in the "app_settings" shared preferences and holds the purchase
 * constants: the SKU list, a request code and a key picked by Utils.APP_PAGE. set_is_purchase and
 * set_is_unpurchase each write the flag. get_purchase_status reads it and reports false until a
 * setter has run. The two log helpers forward to Utils.LOG.
 */
package talbevan.com.smartdashcam.purchase;

import android.content.Context;
import android.content.SharedPreferences;

import talbevan.com.smartdashcam.utils.Utils;

public class PurchaseUtils {
    /**
     * SKUS_PAID copies this value when the class is initialized, so reassigning SKU_IPCAM later
     * leaves the array element unchanged.
     */
    public static String SKU_IPCAM="fullversion";
    private static final String TAG_IS_PURCHASE="IS_PURCHASE";
    public static String[] SKUS_PAID ={SKU_IPCAM};
    public static final int RC_REQUEST = 10001;

    /**
     * Returns one of two fixed key strings, chosen by Utils.APP_PAGE. Every page value other than
     * APP_PAGE_TALBEVAN gets the second one.
     */
    public static String get_key() {
       if(Utils.APP_PAGE==Utils.APP_PAGE_TALBEVAN){
            return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvHUzIolT1ZBumotyStNuzY3jAUMRyoaWeJOJ0jS/uiLaMQ+b1cyoZU/wfQJ0DLWTzoWoxqoPLVnWDP9IeVU8spMJX2TLUWW0CVY9drJu6RpmEhgRWmXP0cPfpdeS0Y774HhWlnLndWyHnnJ2rFSXgf0zjAaROHkg4tdWLQ6orE6MmkJPIyyzwH8k9TQ+gjwGiBCzNRXK1red3tYUPnYzzEKKfjo6vrhOHna0M37NEz2Sa4lLZsmTUC9YTxWP5I2QXuGJV58TW/OsWOBNTwYCWsGPhG0zYjhxu7oW7RblBbrEC//vexGiiFm7tUyxm+Gnkq9LEDXSGXbpMVsCUEnX/QIDAQAB";
       }else{
            return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtIkcRwoxsyOkP+kEdgowIChlEEPbksgrJ6/C1aUQXB0pu/zAkaExjFwV/3xqz7+JyKGvfhv8OoZxnqcH1Rfe1DSfpiphANY8w5caeEHu0EVgiXx9YU+kCdJHRgSxZhdCtoNrnT21JkdywXOyUYQxd63eCACM5gyNT3/4yZSvE7bylYOwyrDnOTxky7YuEg5o0IkiH5IZKgApILhDYDm96+e+XDqvJly42XnqsuEl6lKXjQOrUJWK4bDjJ9y3vJ/e22/oD3iAsGGctFEb07/vVHGD5tgzpVAtWh39erjvGrF8aOFAjpGVOTNU1BUNGgnuWWgUXOoxzTakfaMIGGfM6QIDAQAB";

       }
    }

    public static void set_is_purchase(Context mcontext){
        SharedPreferences.Editor editor = mcontext.getSharedPreferences("app_settings",0).edit();
        editor.putBoolean(TAG_IS_PURCHASE,true);
        // apply() writes to disk asynchronously, but it updates the in-memory preferences at once,
        // so an immediate get_purchase_status already sees true.
        editor.apply();
    }

    public static void set_is_unpurchase(Context mcontext){
        SharedPreferences.Editor editor = mcontext.getSharedPreferences("app_settings",0).edit();
        editor.putBoolean(TAG_IS_PURCHASE,false);
        editor.apply();
    }

    public static boolean get_purchase_status(Context mcontext){
        SharedPreferences settings = mcontext.getSharedPreferences("app_settings",0);
        // A key that was never written reads as false, so a fresh install counts as unpurchased.
        return settings.getBoolean(TAG_IS_PURCHASE,false);
    }

    public static void print_log(String TAG,String msg){
        Utils.LOG(TAG, msg);
    }

    /**
     * Goes through the same Utils.LOG call as print_log, with no separate error level.
     */
    public static void print_error_log(String TAG,String msg){
        Utils.LOG(TAG, msg);
    }
}
