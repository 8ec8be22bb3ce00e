package tmax.webt.rpc;

import tmax.webt.WebtConnection;

/**
 * Gives the connection and service name an RPC request uses, and takes the connection back.
 */
public interface TmaxRPCStub {
    public WebtConnection getConnection();
    public String getServiceName();
    public void putConnection(WebtConnection connection);
}
