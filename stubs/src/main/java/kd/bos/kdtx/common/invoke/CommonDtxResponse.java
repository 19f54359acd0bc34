package kd.bos.kdtx.common.invoke;

/**
 * Stand-in for the platform's common transaction service response.
 */
public class CommonDtxResponse extends DtxResponse {
}
