/*
 * Runs a daemon thread that drains an event queue for one connection and hands each received
 * buffer to a user event handler. start creates and launches the thread only when a handler was
 * given; run loops while the running flag holds, dispatching buffers and reacting to two exception
 * kinds; stop clears the flag and destroys the queue so the loop can end. Handler failures are
 * logged and swallowed, so a faulty callback does not end the worker, while an I/O failure is
 * reported to the handler once and ends it.
 */
package tmax.webt.io;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtIOException;
import tmax.webt.WebtServiceException;
import tmax.webt.io.queue.EventQueue;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.WebtConnectionID;

/**
 * Event Handling 처리에 대한 쓰레드를 제공한다.
 */
final class WebtEventWorker implements Runnable {

    private final WebtConnectionID connectionID;
    private final Journal logger;
    private final EventQueue eventQueue;
    private Thread eventWorker;
    private WebtEventHandler handler;
    private boolean running;

    /**
     * Event Worker Thread를 생성한다.
     */
    WebtEventWorker(WebtConnectionID connectionID, EventQueue eventQueue, WebtEventHandler handler) {
        this.connectionID = connectionID;
        this.eventQueue = eventQueue;
        this.handler = handler;
        this.logger = WebtLogger.getLogger(connectionID);
    }

    /**
     * this method runs the event worker thread.
     */
    synchronized void start() {
        // With no handler there is nothing to dispatch to, so no thread is created and eventWorker
        // stays null.
        if (handler == null) return;
        if (logger.isLoggable(700)) logger.log(MessageUtil.getText(connectionID, 3000, handler));
        eventWorker = new Thread(this, "EventWorker" + connectionID);
        // Daemon, so this worker alone does not keep the JVM running.
        eventWorker.setDaemon(true);
        // Set before the thread starts so run does not see false and exit at once.
        running = true;
        eventWorker.start();
        if (logger.isLoggable(700)) logger.log(MessageUtil.getText(connectionID, 3000, eventWorker.getName()));
    }

    synchronized void stop() {
		running = false;
		// EventQueue를 destroy하여 이벤트 처리를 중지한다.
		eventQueue.destroy();
    }

    /**
     * this method make event worker thread to wait for the event queue message and handles event.
     */
    public void run() {

        WebtBuffer rcvbuf = null;

        while (running) {

            try {
                // A null from the queue just loops back to recheck running, which is how a stop
                // call can end the loop.
                if ((rcvbuf=eventQueue.get()) == null) continue;
                handlEvent(rcvbuf);
            } catch (WebtServiceException se) {
                // Only TP error 15 ends the loop; other service exceptions are dropped and polling
                // continues.
                if (se.getTPError() == 15) break;
            } catch (WebtIOException ioe) {
                handleException(ioe);
                break;
            }

        }
        if (logger.isLoggable(700)) logger.log(MessageUtil.getText(connectionID, 3006, eventWorker.getName()));

    }

    private void handlEvent(WebtBuffer rcvbuf) {
    	if (logger.isLoggable(500)) logger.debug(MessageUtil.getText(connectionID, 3002, rcvbuf.getHeader()));
        try {
            WebtHeader header = rcvbuf.getHeader();
            // The message type is reduced modulo 1000 before dispatch, so a type of 1005 arrives
            // at the handler as 5.
            handler.handleEvent(header.getMessageType()%1000, rcvbuf, header.getSvciLen(), header.getSvciFlags());
        } catch (Throwable e) {
            if (logger.isLoggable(700)) logger.log(MessageUtil.getText(connectionID, 3007), e);
        }
        if (logger.isLoggable(500)) logger.debug(MessageUtil.getText(connectionID, 3003, rcvbuf.getHeader()));
    }

    private void handleException(WebtIOException ioe) {
        logger.debug(MessageUtil.getText(connectionID, 3004));
        try {
            handler.handleError(ioe);
        } catch (Throwable e) {
            if (logger.isLoggable(700)) logger.log(MessageUtil.getText(connectionID, 3007), e);
        }
        logger.debug(MessageUtil.getText(connectionID, 3005));
    }

}
