package tmax.jtc.io;

import tmax.jtc.TuxAsyncMsgListener;
import tmax.jtmax.util.concurrent.JTmaxPooledExecutor;

/**
 * Client 측에서 클라이언트의 AsyncMsgListener를 실제 Invoke하기 위한 Wrapper 목적으로 사용되는 Listener
 */
public class TuxDefaultMsgListener implements TuxAsyncMsgListener, Runnable {
	private JTmaxPooledExecutor executor;
	private TuxAsyncMsgListener listener;
	private TuxBuffer rcvBuffer; // If true => rcvBuffer
	private boolean rule;
	private Exception error;

	/**
	 * New TuxDefaultMsgListener
	 * 
	 * @param exec
	 *            JTmaxPooledExecutor
	 * @param listener
	 *            TuxAsyncMsgListener
	 */
	public TuxDefaultMsgListener(JTmaxPooledExecutor exec, TuxAsyncMsgListener listener) {
		this.executor = exec;
		this.listener = listener;
	}

	/**
	 * 에러 발생시 에러에 대해서 처리할 Callback Method
	 * 
	 * @param e
	 *            error Exception
	 */
	public void handleError(Exception e) {
		this.error = e;
		this.rule = false;
		try {
			executor.execute(new Runnable() {
				public void run() {
					listener.handleError(e);
				}
			});
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * 이벤트가 발생시 이벤트에 대해서 처리할 Callback Method
	 * 
	 * @param env
	 *            response event TuxBuffer
	 */
	public void handleEvent(TuxBuffer env) {
		this.rcvBuffer = env;
		this.rule = true;
		try {
			executor.execute(new Runnable() {
				public void run() {
					listener.handleEvent(env);
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * ThreadPool에서 Thread가 수행하는 method 내부에 따라 이벤트와 에러를 처리하는 Listener Method를
	 * 다르게...
	 * 
	 */
	public void run() {
		if (rule) {
			/* Request에 대한 Message 수신시 */
			listener.handleEvent(rcvBuffer);
		} else {
			/* 에러 발생시 */
			listener.handleError(error);
		}
	}
}
