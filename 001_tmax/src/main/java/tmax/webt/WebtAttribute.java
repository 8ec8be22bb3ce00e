/*
 * Keeps a call's option bits in one mutable int, changed through per-option setters, the
 * mask-checked setAttribute, or the chainable add, sub, remove and mask, which return this.
 * Readers test bits with getAttribute, isSet or the isTP methods. No method synchronizes, so every
 * holder of one instance sees each change made through it.
 */
package tmax.webt;

import tmax.webt.util.WebtProperties;

/**
 * Webt의 WebtService업무를 지원하는 클래스로 Webt 개별 업무별
 * 설정 / 사용되는 환경 변수들을 지원하는 클래스이다.
 *
 * @see WebtService
 */
public class WebtAttribute{

    public static final int TPNOFLAGS	= 0;
    public static final int TPNOBLOCK	= 1;
    public static final int TPNOREPLY	= 4;
    public static final int TPNOTRAN	= 8;
    public static final int TPNOTIME	= 32;
    public static final int TPGETANY    = 128;
    public static final int TPNOCHANGE  = 256;
    public static final int TPBLOCK     = 512;//동기/비동기방식의 비동기상의 블록을 셋팅한다.
    public static final int TPRQS       = 16384;
    public static final int TPFUNC	= 32768;
    /**
     * TPRETRY has the same value as TPFUNC, so setTPRETRY and setTPFUNC flip one shared bit,
     * isTPFUNC is true after setTPRETRY(true), and toString reports that bit only as TPFUNC.
     */
    public static final int TPRETRY	= 32768;
    public static final int TP_CALL_SVG     = 8388608;
    public static final int TP_CALL_PROC    = 1048576;


    /**
     * MASK_ALL is the OR of the nine option bits above: 1+4+8+32+128+256+512+16384+32768 = 50093;
     * setAttribute and toString use it to decide whether any known option is present.
     */
    public static final int MASK_ALL = 50093;
    public static final int MASK_TPCALL = 297;
    public static final int MASK_TPACALL = 1049133;
    public static final int MASK_TPGETRPLY = 417;
    public static final int MASK_TPCONNECT = 41;
    public static final int MASK_TPRECV = 289;
    public static final int MASK_TPSEND = 33;
    public static final int MASK_TPENQ = 49197;
    public static final int MASK_TPDEQ = 49833;
    public static final int MASK_TPREISSUE = 0;
    public static final int MASK_TPGETSVG = 0;
    public static final int MASK_TPMCALL = 4;
    public static final int MASK_TPGETUNSOL = 545;
    /**
     * ALL_NODE and ALL_USERNAME equal TPNOCHANGE and TPBLOCK, so within one flags value those bits
     * cannot be told apart.
     */
    public static final int ALL_NODE      = 0x100;
    public static final int ALL_USERNAME  = 0x200;
    public static final int ALL_CLTNAME   = 0x400;

    //Attributes for Transaction.
    public static final int TM_XID_JOIN	= 0x10000000;
    /**
     * These high bits lie outside MASK_ALL, so setAttribute ignores them and toString never lists
     * them; add, sub and value(int) still change them.
     */
    public static final int TM_TX_ON	= 0x2000000;
    public static final int TXBEGIN_PGB	= 0x04000000;


    /**
     * One instance with flags 0 shared by all its holders; setters change it in place, so callers
     * wanting their own flags can start from duplicate().
     */
    public final static WebtAttribute EMPTY_ATTRIBUTE;

    static {
	WebtProperties prop = new WebtProperties();
	EMPTY_ATTRIBUTE = new WebtAttribute();
    }

    private int flags = 0;

    public WebtAttribute() {
	this.flags = TPNOFLAGS;
    }

    public WebtAttribute(int flags) {
	this.flags = flags;
    }

    /**
     * Only checks that mask shares a bit with MASK_ALL, then sets or clears every bit of mask:
     * setAttribute(TP_CALL_PROC, true) changes nothing since 1048576 & 50093 is 0, while
     * TPNOBLOCK|TP_CALL_PROC sets both bits.
     */
    public void setAttribute(int mask, boolean bFlag) {
	if ( (mask & MASK_ALL) == 0 ) return; // NO or invalid mask.
	if (bFlag) flags |= mask;
	else	flags &= ~mask;
    }


    /**
     * True when any bit of mask is set, not all: with flags 1, getAttribute(TPNOBLOCK|TPNOREPLY)
     * is true; isSet makes the same test.
     */
    public boolean getAttribute(int mask) {
	return( (flags & mask) != 0 );
    }

    public void clearAttribute() {
	flags = 0;
    }

    /**
     * TPNOBLOCK 옵션을 Set시킨다.
     */
    public void setTPNOBLOCK(boolean bFlag) {
	if (bFlag) flags |= TPNOBLOCK;
	else	flags &= ~TPNOBLOCK;
    }
	
    /**
     * TPNOREPLY 옵션을 Set시킨다.
     */
    public void setTPNOREPLY(boolean bFlag) {
	if (bFlag) flags |= TPNOREPLY;
	else	flags &= ~TPNOREPLY;
    }
	
    /**
     * TPNOTRAN 옵션을 Set시킨다.
     */
    public void setTPNOTRAN(boolean bFlag) {
	if (bFlag) flags |= TPNOTRAN;
	else	flags &= ~TPNOTRAN;
    }
	
    /**
     * TPNOTIME 옵션을 Set시킨다.
     */
    public void setTPNOTIME(boolean bFlag) {
	if (bFlag) flags |= TPNOTIME;
	else	flags &= ~TPNOTIME;
    }
	
    /**
     * TPGETANY 옵션을 Set시킨다.
     */
    public void setTPGETANY(boolean bFlag) {
	if (bFlag) flags |= TPGETANY;
	else	flags &= ~TPGETANY;
    }
	
    /**
     * TPNOCHANGE 옵션을 Set시킨다.
     */
    public void setTPNOCHANGE(boolean bFlag) {
	if (bFlag) flags |= TPNOCHANGE;
	else	flags &= ~TPNOCHANGE;
    }
	/**
	 * TPBLOCK 옵션을 Set시킨다.
	 */
      public void setTPBLOCK(boolean bFlag){
          if (bFlag) flags |= TPBLOCK;
          else flags &= ~TPBLOCK;
      }
	
    /**
     * TPFUNC 옵션을 Set시킨다.
     */
    public void setTPFUNC(boolean bFlag) {
	if (bFlag) flags |= TPFUNC;
	else	flags &= ~TPFUNC;
    }
 
    /**
     * TPRETRY 옵션을 Set시킨다.
     */
    public void setTPRETRY(boolean bFlag) {
	if (bFlag) flags |= TPRETRY;
	else	flags &= ~TPRETRY;
    }
	
    /**
     * TPRQS 옵션을 Set시킨다.
     */
    public void setTPRQS(boolean bFlag) {
	if (bFlag) flags |= TPRQS;
	else	flags &= ~TPRQS;
    }
	
    public boolean isSet(int flag){
	return ((flags & flag) != 0);
    }

    public WebtAttribute remove(int flag){
	flags &= ~flag;

	return this;
    }

    /**
     * Keeps only the bits also present in flag, so mask(MASK_TPCALL) drops every option outside
     * that mask; sub and remove clear the given bits instead and behave identically.
     */
    public WebtAttribute mask(int flag){
	flags &= flag;

	return this;
    }

    public WebtAttribute add(int flag){
	flags |= flag;

	return this;
    }

    public WebtAttribute sub(int flag){
	flags &= ~flag;

	return this;
    }

    /**
     * NBIT clears bit 31 on both sides; no option constant uses that bit, so the result matches a
     * plain bit test.
     */
    public boolean isTPNOBLOCK(){
	return (NBIT(flags) & NBIT(TPNOBLOCK)) != 0;
    }

    public boolean isTPNOREPLY(){ 
	return (NBIT(flags) & NBIT(TPNOREPLY)) != 0;
    }

    public boolean isTPNOTRAN(){
	return (NBIT(flags) & NBIT(TPNOTRAN)) != 0;
    }

    public boolean isTPNOTIME(){
	return (NBIT(flags) & NBIT(TPNOTIME)) != 0;
    }

    public boolean isTPGETANY() { 
	return (NBIT(flags) & NBIT(TPGETANY)) != 0;
    }

    public boolean isTPNOCHANGE(){
	return (NBIT(flags) & NBIT(TPNOCHANGE)) != 0;
    }

    public boolean isTPBLOCK(){
	return (NBIT(flags) & NBIT(TPBLOCK)) != 0;
    }

    public boolean isTPFUNC() { 
	return (NBIT(flags) & NBIT(TPFUNC)) != 0;
    }

    public boolean isTPRQS() {
	return (NBIT(flags) & NBIT(TPRQS)) != 0;
    }

    public boolean valueOf(int flags2){ 
	return flags == flags2;
    }

    public int value(){
        return flags;
    }
    
    /**
     * Replaces the whole value without the MASK_ALL check that setAttribute applies.
     */
    public WebtAttribute value(int flags){
    	this.flags = flags;
    	return this;
        }

    public WebtAttribute duplicate(){ 
	return new WebtAttribute(flags);
    }

    public String toString(){
        String result = "attribute :";
	// A value with no MASK_ALL bit prints as TPNOFLAGS even when bits such as TM_TX_ON are set;
	// otherwise names follow "attribute :" in the fixed order below, TPBLOCK first.
	if ((flags & MASK_ALL) == 0)
	    return "TPNOFLAGS";
	if ((NBIT(flags) & NBIT(TPBLOCK)) != 0)
	    result = result + " TPBLOCK";
	if ((NBIT(flags) & NBIT(TPNOBLOCK)) != 0)
	    result = result + " TPNOBLOCK";
	if ((NBIT(flags) & NBIT(TPNOREPLY)) != 0)
	    result = result + " TPNOREPLY";
	if ((NBIT(flags) & NBIT(TPNOTRAN)) != 0)
	    result = result + " TPNOTRAN";
	if ((NBIT(flags) & NBIT(TPNOTIME)) != 0)
	    result = result + " TPNOTIME";
	if ((NBIT(flags) & NBIT(TPGETANY)) != 0)
	    result = result + " TPGETANY";
	if ((NBIT(flags) & NBIT(TPNOCHANGE)) != 0)
	    result = result + " TPNOCHANGE";
	if ((NBIT(flags) & NBIT(TPFUNC)) != 0)
	    result = result + " TPFUNC";
	if ((NBIT(flags) & NBIT(TPRQS)) != 0)
	    result = result + " TPRQS";
	return result;
    }

    /**
     * 부호 비트를 제거한 값을 반환한다.
     */
    private static int NBIT(int value){
        return value&0x7fffffff;
    }

    /**
     * Compares raw flag values, bits outside MASK_ALL included; o must not be null because
     * o.value() is dereferenced.
     */
    public boolean equals(WebtAttribute o) {
	return flags == o.value();
    }
}
