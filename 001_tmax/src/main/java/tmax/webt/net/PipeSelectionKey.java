/*
 * Keeps the interest and ready sets of one pipe channel registration as plain, unsynchronized
 * fields.
 */
package tmax.webt.net;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectionKey;

/**
 * Registration of a pipe channel with a PipeSelector; readiness is set by PipeSocketImpl.pipeSelect.
 */
public class PipeSelectionKey extends AbstractSelectionKey {
	private final SocketChannel channel;
	private final PipeSelector selector;
	private int interestOps;
	private int readyOps;

	public PipeSelectionKey(SocketChannel channel, PipeSelector selector) {
		this.channel = channel;
		this.selector = selector;
	}

	public SelectableChannel channel() {
		return channel;
	}

	public Selector selector() {
		return selector;
	}

	public int interestOps() {
		return interestOps;
	}

	/**
	 * The ops are stored as given, with no check against the channel's valid operations.
	 */
	public SelectionKey interestOps(int ops) {
		interestOps = ops;
		return this;
	}

	public int readyOps() {
		return readyOps;
	}

	/**
	 * This setter is package-private, so only classes in tmax.webt.net can change the ready set.
	 * readyOps() returns whatever was set last.
	 */
	void readyOps(int ops) {
		readyOps = ops;
	}
}
