package kd.bos.logging;

/**
 * Stand-in for the platform's log: writes to stderr.
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        write("INFO", msg, null);
    }

    public void info(String msg, Throwable e) {
        write("INFO", msg, e);
    }

    public void warn(String msg) {
        write("WARN", msg, null);
    }

    public void error(String msg) {
        write("ERROR", msg, null);
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), e);
    }

    private void write(String level, String msg, Throwable e) {
        System.err.println(level + " " + name + " - " + msg);
        if (e != null) {
            e.printStackTrace();
        }
    }
}
