/*
 * Stand-in for the host platform's log factory (kd.bos): logs to standard error. The level is the
 * system property "cvp.log.level" (DEBUG, INFO, WARN, ERROR; default INFO).
 */
package kd.bos.logging;

public class LogFactory {

    private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR"};

    public static Log getLog(Class<?> clazz) {
        return new StdErrLog(clazz.getSimpleName());
    }

    private static class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private boolean enabled(int level) {
            // The level is read from the system property on every call, so changing it mid-run
            // takes effect at once; a name not in LEVELS falls back to INFO. The platform's logger
            // takes its level from its logging configuration instead.
            String wanted = System.getProperty("cvp.log.level", "INFO");
            int min = java.util.Arrays.asList(LEVELS).indexOf(wanted.toUpperCase());
            return level >= (min < 0 ? 1 : min);
        }

        private void log(int level, String msg, Throwable t) {
            System.err.println(LEVELS[level] + " [" + name + "] " + msg);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }

        private void format(int level, String format, Object... args) {
            if (!enabled(level)) {
                return;
            }
            String msg = String.valueOf(format);
            Throwable t = null;
            for (int i = 0; i < args.length; i++) {
                if (i == args.length - 1 && args[i] instanceof Throwable) {
                    t = (Throwable) args[i];
                } else if (msg.contains("{}")) {
                    msg = msg.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(args[i])));
                } else {
                    msg = msg + " " + args[i];
                }
            }
            log(level, msg, t);
        }

        public void debug(String format, Object... args) { format(0, format, args); }
        public void info(String format, Object... args) { format(1, format, args); }
        public void warn(String format, Object... args) { format(2, format, args); }
        public void error(String format, Object... args) { format(3, format, args); }
        public void error(Throwable t) { log(3, String.valueOf(t), t); }
        public boolean isInfoEnabled() { return enabled(1); }
    }
}
