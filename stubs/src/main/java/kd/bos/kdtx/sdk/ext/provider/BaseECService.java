package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * Stand-in for the platform's eventual-consistency transaction service, which the transaction
 * centre makes and calls.
 */
public abstract class BaseECService {

    public abstract DtxResponse doExecute(Object param, Object lastParam) throws Exception;
}
