package tmax.webt.te;

/**
 * Names the TE dialogue whose reply teReceive waits for.
 */
public class TEDialogue {
	public int userId;
}
