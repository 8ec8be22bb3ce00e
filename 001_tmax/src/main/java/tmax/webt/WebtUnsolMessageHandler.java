package tmax.webt;

/**
 * Holds the event type, sequence number, priority and cd of an unsolicited message, plus a failure
 * flag.
 */
public class WebtUnsolMessageHandler {
	// set to true when handling the unsolicited message failed
	private boolean isFail;

	//service sequence number
	private int seqno;

	//service priority
	private int spri;

	//event type
	private int eventType = 0;

	//cd value, -1 when not set
	private int cd;

	/**
	 * -1 marks seqno, spri and cd as not set. eventType starts at 0 and isFail at false.
	 */
	public WebtUnsolMessageHandler() {
		this.seqno = -1;
		this.spri = -1;
		this.setCd(-1);
		this.eventType = 0;
	}

	/**
	 * Values are stored as given, without range checks.
	 */
	public WebtUnsolMessageHandler(int eventType, int seqno, int spri, int cd) {
		this.eventType = eventType;
		this.seqno = seqno;
		this.spri = spri;
		this.setCd(cd);
	}

	/**
	 * Sequence number of the message.
	 */
	public int getSeqno() {
		return seqno;
	}

	public void setSeqno(int seqno) {
		this.seqno = seqno;
	}

	/**
	 * Service priority of the message.<br>
	 */
	public int getSpri() {
		return spri;
	}

	public void setSpri(int spri) {
		this.spri = spri;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}

	public boolean isFail() {
		return isFail;
	}

	public void setIsFail(boolean isFail) {
		this.isFail = isFail;
	}

	public int getCd() {
		return cd;
	}

	public void setCd(int cd) {
		this.cd = cd;
	}
}
