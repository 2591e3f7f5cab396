package ch.zalvorio.log;

import java.util.HashSet;

/**
 * What Log prints: the lowest level shown (Log.VERBOSE to Log.ERROR) and the packages and classes
 * whose messages are muted (null: none).
 */
public interface LogConfig {

    byte getLogLevel();

    HashSet<String> getPackagesToMute();

    HashSet<Class<?>> getClassesToMute();
}
