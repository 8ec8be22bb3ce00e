/*
 * Satisfies RelationStorage with initialize, append and remove all doing nothing.
 */
package tmax.webt.jeus;

public class NullRelationStorage extends RelationStorage
{
	public NullRelationStorage()
	{
	}

	public void initialize()
	{
		// empty
	}

	public void append(TmaxXid txid, ExternalXid exid, boolean sync)
	{
		// empty
	}

	public void remove(TmaxXid txid)
	{
		// empty
	}
}
