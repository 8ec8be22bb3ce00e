package tmax.webt.jeus;

import tmax.webt.WebtConnection;
import tmax.webt.WebtException;

/**
 * What a JNDI lookup of a WebT export name gives: a source of connections (a connection group).
 */
public interface WebtDataSource {
  WebtConnection getConnection() throws WebtException;

  WebtConnection getConnection(long timeout) throws WebtException;
}
