package tmax.webt;

/**
 * Hands out connection handles over one physical connection.
 */
public interface WebtConnectionFactory {
  public WebtConnection getConnection() throws WebtException;
  public WebtEventConnection getEventConnection() throws WebtException;
}
