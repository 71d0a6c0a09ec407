// Stand-in for the kd.bos platform: creates loggers writing to System.err.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new StdErrLog(type.getName());
    }

    /**
     * Every message goes straight to System.err with no level filtering in this stub, unlike the
     * platform logger, which follows the configured log levels.
     */
    private static final class StdErrLog implements Log {
        private final String name;

        private StdErrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String message) {
            write("INFO", message, null);
        }

        @Override
        public void info(String format, Object... args) {
            StringBuilder text = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                text.append(format, from, at).append(arg);
                from = at + 2;
            }
            write("INFO", text.append(format.substring(from)).toString(), null);
        }

        @Override
        public void error(String message) {
            write("ERROR", message, null);
        }

        @Override
        public void error(String message, Throwable error) {
            write("ERROR", message, error);
        }

        @Override
        public void error(Throwable error) {
            write("ERROR", String.valueOf(error), error);
        }

        private void write(String level, String message, Throwable error) {
            System.err.println(level + " " + name + " - " + message);
            if (error != null) {
                error.printStackTrace();
            }
        }
    }
}
