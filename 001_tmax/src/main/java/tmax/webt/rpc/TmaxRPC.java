package tmax.webt.rpc;

/**
 * An RPC request built and sent through a TmaxRPCStub (see TmaxRPCService).
 */
public interface TmaxRPC {
}
