/*
 * Static logging facade. Every public overload passes an Android priority, a tag, a message and an
 * optional throwable into the private log method. That method fills in a default message and tag,
 * and always forwards the entry to LogForwarder when an instance exists. It writes to Android's
 * log only after setLoggingEnabled(true) has been called.
 */
package tv.fenlebex.library.core;

import android.util.Log;

public class Logger {
	private static final String LOG_TAG = "BeeTV"; 
	/**
	 * Starts false, so nothing reaches Android's log until setLoggingEnabled(true) is called;
	 * forwarding to LogForwarder does not depend on this flag.
	 */
	private static boolean loggingEnabled;
	
	public static void debug( String message ) {
    	Logger.debug( LOG_TAG, message );
	}
	
	public static void debug( String tag, String message ) {
		Logger.log(Log.DEBUG, tag, message, null);
	}
	
	public static void debug( String tag, Throwable throwable ) {
		// String.valueOf turns a null throwable into the text "null" rather than failing.
		Logger.log(Log.DEBUG, tag, String.valueOf(throwable), throwable);
	}
	
	public static void debug( String tag, String message, Throwable throwable ) {
		Logger.log(Log.DEBUG, tag, message, throwable);
	}
	
	public static void error( String message ) {
    	Logger.error( LOG_TAG, message );
	}
	
	public static void error( String tag, String message ) {
		Logger.log(Log.ERROR, tag, message, null);
	}
	
	public static void error( String message, Throwable throwable ) {
    	Logger.error( LOG_TAG, message, throwable );
	}
	
	public static void error( String tag, String message, Throwable throwable ) {
		Logger.log(Log.ERROR, tag, message, throwable);
	}
	
	/**
	 * Logs a caught exception as an error, with its stack trace.
	 */
	public static void exception( String tag, Throwable throwable ) {
		Logger.log(Log.ERROR, tag, String.valueOf(throwable), throwable);
	}
    
	public static void info( String message ) {
    	Logger.info( LOG_TAG, message );
	}
	
	public static void info( String tag, String message ) {
		Logger.log(Log.INFO, tag, message, null);
	}
	
	public static void warn( String message ) {
    	Logger.warn( LOG_TAG, message );
	}
	
	public static void warn( String tag, String message ) {
		Logger.log(Log.WARN, tag, message, null);
	}

	public static void setLoggingEnabled(boolean b) {
		loggingEnabled = b;
	}
	
    private static void log( int priority, String tag, String message, Throwable throwable ) {
    
        // A null or empty message becomes a placeholder, so neither the forwarder nor Log receives
        // empty text.
        if( message == null || message.length() == 0 ) {
            message = "no message...";
        }
        
        // For example, tag "Player" becomes "[BeeTV @ Player]", and a null or empty tag becomes
        // "[BeeTV]".
        if( tag == null || tag.length() <= 0 ) {
        	tag = LOG_TAG;
        } else {
        	tag = LOG_TAG + " @ " + tag;
        }

        tag = "[" + tag + "]";

        // The forwarder receives the tag and the message joined into one string, and this happens
        // before the enabled check.
        if( LogForwarder.getInstance() != null ) {
        	LogForwarder.getInstance().log( priority, tag + " " + message, throwable );
        }
        
        if (loggingEnabled) {
            // Only DEBUG and ERROR pass the throwable to Log. Any priority not listed here is
            // still forwarded but never written to Android's log.
            switch( priority ) {
                case Log.VERBOSE:
                    Log.v( tag, message );
                    break;
                case Log.DEBUG:
                    Log.d( tag, message, throwable );
                    break;
                case Log.INFO:
                    Log.i( tag, message );
                    break;
                case Log.WARN:
                    Log.w( tag, message );
                    break;
                case Log.ERROR:
                    
                    if( throwable != null ) {
                        Log.e( tag , message, throwable );
                        // With a throwable, an error is written to Log and its stack trace is also
                        // printed to standard error.
                        throwable.printStackTrace();
                    } else {
                        Log.e( tag, message );
                    }
                    break;
                // custom priority that is reported through Log.wtf
                case 9000:
                	Log.wtf(tag, message);
                	break;
            }
        }	
    }
}
