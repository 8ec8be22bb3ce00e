package com.renmeno.connector.util.logging;

import java.io.PrintWriter;

/**
 * The common Journal as the connector sees it: a journal whose output can be taken over by the
 * container's log writer.
 */
public interface Journal extends tmax.common.util.logging.Journal {

    PrintWriter getLogWriter();

    void setLogWriter(PrintWriter logWriter);
}
