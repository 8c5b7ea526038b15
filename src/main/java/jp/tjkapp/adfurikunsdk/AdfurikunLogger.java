/*
 * Gates Android log output behind a test-mode flag held by one process-wide instance. The flag is
 * fixed when that instance is built. A value of 0 from AppInfo turns it on and 1 turns it off. Any
 * other value falls back to the boolean "adfurikun_test" in the application's manifest meta-data,
 * which defaults to off. Each log method writes only while the flag is on, so all output
 * disappears outside test mode.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AdfurikunLogger {
	private boolean testMode = false;

	private static AdfurikunLogger instance = null;
	
	public static synchronized AdfurikunLogger getInstance(Context context){
		if(instance == null){
			// The application context is stored so the shared instance does not hold on to the
			// caller's Activity.
			instance = new AdfurikunLogger(context.getApplicationContext());
		}
		return instance;
	}

	private AdfurikunLogger(Context context) {
        int key = AppInfo.getTestMode(context);
        if (key == 0) testMode = true;
        else if (key == 1) testMode = false;
        else {
            testMode = false;
            // If the package lookup fails, testMode stays false from the line above.
            try {
			    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					    PackageManager.GET_META_DATA);
			    if (ai.metaData != null) {
				    testMode = ai.metaData.getBoolean("adfurikun_test", false);
			    }
		    } catch (PackageManager.NameNotFoundException e) {
			    // to avoid crash
		    } 
        }
	}

    public boolean isTestMode() {
        return testMode;
    }

    /** The test mode of the instance, when there is one. */
    static synchronized boolean isTestModeOn() {
        // Returns false until getInstance has created the instance.
        return instance != null && instance.testMode;
    }

	public void logVerbose(String tag, String message) {
		boolean enabled = testMode;
		if (enabled) {
			Log.v(tag, message);
		}
	}
	
    public void logDebug(String tag, String message) {
        if (testMode) {
            Log.d(tag,message);
        }
    }
    
    public void logInfo(String tag, String message) {
        if (testMode) {
            Log.i(tag,message);
        }
    }

    public void logError(String tag, String message) {
        if (testMode) {
            Log.e(tag,message);
        }
    }
    
    /**
     * Logs the exception's message, or its toString() when the message is null.
     */
    public void logException(String tag, Exception e) {
        if (testMode) {
            String message = e.getMessage();
            if (message == null) {
                message = e.toString();
            }
            if (message != null) {
                Log.e(tag, message);
            } else {
                Log.e(tag, "Exception is no message!");
            }
        }
    }

    /**
     * The extra text is placed directly before the exception text, with no separator.
     */
    public void logExceptionWithMessage(String tag, String additionalMessage, Exception e) {
        if (testMode) {
            StringBuilder sb = new StringBuilder();
            sb.append(additionalMessage);
            String message = e.getMessage();
            if (message == null) {
                message = e.toString();
            }
            if (message != null) {
                sb.append(message);
            } else {
                sb.append("Exception is no message!");
            }
            Log.e(tag, sb.toString());
        }
    }
}
