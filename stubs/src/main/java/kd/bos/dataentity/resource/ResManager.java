package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's multi-language texts: gives the text as written.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
