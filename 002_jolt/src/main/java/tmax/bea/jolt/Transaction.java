/*
 * Package-private base for transactions that end by commit or rollback, as JoltTransaction does.
 */
package tmax.bea.jolt;

abstract class Transaction
{

	public abstract void commit() throws TransactionException;

    public abstract void rollback() throws TransactionException;

}
