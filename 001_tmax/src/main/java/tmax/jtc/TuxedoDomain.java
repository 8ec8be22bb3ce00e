package tmax.jtc;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;

/**
 *
 * <code>TuxedoDomain</code>
 * This class represents tuxedo domain's settings.
 */
public class TuxedoDomain {

    protected String domainName;
    protected int bufferSize;
    protected int txTimeout;
	protected int tpTimeout;
    protected int readTimeout;


    protected transient Journal logger;

    /**
     * Plain holder for one domain's settings. The constructor takes tpTimeout before txTimeout,
     * the reverse of field order. Swapping those arguments at a call site silently exchanges the
     * two timeouts.
     */
    public TuxedoDomain( String domainName, int bufferSize, int tpTimeout,
                                    int txTimeout, int readTimeout ) {

        this.domainName = domainName;
        this.bufferSize = bufferSize;
        this.tpTimeout = tpTimeout;
        this.txTimeout = txTimeout;
        this.readTimeout = readTimeout;

        // The logger is chosen by the domain name at construction. setDomainName does not change
        // which logger is used.
        this.logger = WebtLogger.getLogger(domainName);
    }


    /**
     * @return <code>String</code> value of the domainName field
     */
    public String getDomainName() {
        return this.domainName;
    }

    /**
     * @param domainName the value of the domainName field to set
     */
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * @return <code>int</code> value of the bufferSize field
     */
    public int getBufferSize() {
        return this.bufferSize;
    }

    /**
     * @param bufferSize the value of the bufferSize field to set
     */
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * @return <code>int</code> value of the txTimeout field
     */
    public int getTxTimeout() {
        return this.txTimeout;
    }

    /**
     * @param txTimeout the value of the txTimeout field to set
     */
    public void setTxTimeout(int txTimeout) {
        this.txTimeout = txTimeout;
    }

    /**
     * @return <code>int</code> value of the tpTimeout field
     */
    public int getTpTimeout() {
        return this.tpTimeout;
    }

    /**
     * @param tpTimeout the value of the tpTimeout field to set
     */
    public void setTpTimeout(int tpTimeout) {
        this.tpTimeout = tpTimeout;
    }

    /**
     * @return <code>int</code> value of the readTimeout field
     */
    public int getReadTimeout() {
        return this.readTimeout;
    }

    /**
     * @param readTimeout the value of the readTimeout field to set
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public String toString() {
        // Multi-line output, one setting per line, for logging the domain's settings.
        StringBuffer buf = new StringBuffer(1024);
        buf.append("\n --- Tuxedo Domain [").append(domainName).append("] --- ");
        buf.append("\n\tbuffer size                : ").append(bufferSize);
        buf.append("\n\tservice timeout            : ").append(tpTimeout);
        buf.append("\n\ttransaction timeout        : ").append(txTimeout);
        buf.append("\n\tread timeout               : ").append(readTimeout);
        return buf.toString();
    }

}
