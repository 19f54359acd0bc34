package kd.bos.kdtx.common;

import java.util.HashMap;

/**
 * Stand-in for the platform's transaction service parameter: a map.
 */
public class CommonParam extends HashMap<String, Object> {
}
