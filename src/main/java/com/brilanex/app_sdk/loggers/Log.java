/*
 * Wraps android.util.Log behind one global threshold. Each method writes only when the static
 * level's ordinal is at or below the method's own level, so raising the level silences the lower
 * kinds of message.
 */
package com.brilanex.app_sdk.loggers;

public class Log
{

    /**
     * The default, Disabled, ranks above every level checked here, so nothing is logged until
     * level is lowered. For example, Warn lets warn and error through but drops debug and info.
     */
    public static Level level = Level.Disabled;

    public static void debug(String tag, String msg) {
        if (level.ordinal() <= Level.Debug.ordinal()) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg, Throwable e) {
        if (level.ordinal() <= Level.Debug.ordinal()) {
            android.util.Log.d(tag, msg, e);
        }
    }

    public static void error(String tag, String msg) {
        if (level.ordinal() <= Level.Error.ordinal()) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void error(String tag,String msg, Throwable e) {
        if (level.ordinal() <= Level.Error.ordinal()) {
            android.util.Log.e(tag, msg, e);
        }
    }

    public static void warn(String tag, String msg) {
        if (level.ordinal() <= Level.Warn.ordinal()) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void warn(String tag, String msg, Throwable e) {
        if (level.ordinal() <= Level.Warn.ordinal()) {
            android.util.Log.w(tag, msg, e);
        }
    }

    public static void info(String tag, String msg) {
        if (level.ordinal() <= Level.Info.ordinal()) {
            android.util.Log.i(tag, msg);
        }
    }

    /**
     * Declaration order matters, because filtering compares ordinals from Verbose, the lowest, to
     * Disabled, the highest.
     */
    public static enum Level {
        Verbose, Debug, Info, Warn, Error, Assert, Disabled
    }
}
