package talbevan.com.smartdashcam.utils;

public class Constants {
    /**
     * Pick by unit index. For example, 1000 m gives 1 km at index 0, or about 0.62 miles at index
     * 1.
     */
    public static final double[] UNIT_MULTIPLIERS = {
            0.001, // meters to kilometers
            0.000621371192, // meters to miles
    };
    public static final int HOUR_MULTIPLIER = 3600;
    /** Default Speed Limit */
    public static final int DEFAULT_SPEED_LIMIT = 80;

    public static final int SPEED_STOP_RECORD=3;
    public static final int SPEED_START_RECORD=5;
}
