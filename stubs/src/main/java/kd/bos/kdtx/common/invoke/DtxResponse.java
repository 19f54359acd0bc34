package kd.bos.kdtx.common.invoke;

import java.util.HashMap;

/**
 * Stand-in for the platform's transaction service response: a map.
 */
public class DtxResponse extends HashMap<String, Object> {
}
