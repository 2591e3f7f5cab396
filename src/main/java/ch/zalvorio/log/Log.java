/*
 * Filters and prints log lines through static settings guarded by the class monitor. init replaces
 * those settings. Each level method passes through log, which drops the message when output is off
 * or its level is below the config's. It then finds the calling class on the stack and drops the
 * message again when that class or its package is muted; otherwise it prints the level letter, the
 * class name and an optional date. Until init runs, every message is printed with the simple class
 * name and no date.
 */
package ch.zalvorio.log;

import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;

/**
 * Plain Java logging to standard output, one line per message naming the calling class. Log.init
 * reads the properties showLogs, logClassSimpleName and dateFormat (empty: no date) and takes the
 * level and the muted packages and classes from a LogConfig.
 */
public class Log {

    public static final byte VERBOSE = 0;
    public static final byte DEBUG = 1;
    public static final byte INFO = 2;
    public static final byte WARN = 3;
    public static final byte ERROR = 4;

    /**
     * Indexed by the level constant, so ERROR (4) prints as E.
     */
    private static final String LEVELS = "VDIWE";

    private static boolean showLogs = true;
    private static boolean logClassSimpleName = true;
    private static String dateFormat = "";
    private static LogConfig config = null;

    public static synchronized void init(Reader properties, LogConfig logConfig) {
        Properties p = new Properties();
        try {
            p.load(properties);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read log properties", e);
        }
        // Only the text true, in any case, turns these on; any other value, such as yes, turns
        // them off.
        showLogs = Boolean.parseBoolean(p.getProperty("showLogs", "true").trim());
        logClassSimpleName = Boolean.parseBoolean(p.getProperty("logClassSimpleName", "true").trim());
        dateFormat = p.getProperty("dateFormat", "").trim();
        config = logConfig;
    }

    public static void v(String message) {
        log(VERBOSE, message);
    }

    public static void d(String message) {
        log(DEBUG, message);
    }

    public static void i(String message) {
        log(INFO, message);
    }

    public static void w(String message) {
        log(WARN, message);
    }

    public static void e(String message) {
        log(ERROR, message);
    }

    private static synchronized void log(byte level, String message) {
        if (!showLogs || (config != null && level < config.getLogLevel())) {
            return;
        }
        // [0] is log, [1] the level method, [2] the caller
        String caller = new Throwable().getStackTrace()[2].getClassName();
        // Nested and anonymous classes are cut back to their outer class, so a.b.Outer$1 is muted
        // by muting a.b.Outer or package a.b.
        String outer = caller.contains("$") ? caller.substring(0, caller.indexOf('$')) : caller;
        if (config != null && isMuted(caller, outer)) {
            return;
        }
        String name = logClassSimpleName ? caller.substring(caller.lastIndexOf('.') + 1) : caller;
        String date = dateFormat.isEmpty() ? "" : new SimpleDateFormat(dateFormat).format(new Date()) + " ";
        System.out.println(date + LEVELS.charAt(level) + "/" + name + ": " + message);
    }

    private static boolean isMuted(String caller, String outer) {
        HashSet<String> packages = config.getPackagesToMute();
        // The package is the outer name before its last dot, or empty for a class in no package.
        // Only exact matches mute, so muting a.b leaves a.b.c printing.
        if (packages != null && packages.contains(outer.substring(0, Math.max(0, outer.lastIndexOf('.'))))) {
            return true;
        }
        HashSet<Class<?>> classes = config.getClassesToMute();
        if (classes != null) {
            for (Class<?> c : classes) {
                if (c.getName().equals(caller) || c.getName().equals(outer)) {
                    return true;
                }
            }
        }
        return false;
    }
}
