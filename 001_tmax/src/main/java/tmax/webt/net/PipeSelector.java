/*
 * Selects among pipe-backed socket channels without a native selector object. register wraps each
 * WebtPipeSocketChannel in a PipeSelectionKey and keeps it in keys. Every select call then hands
 * that whole set to PipeSocketImpl.pipeSelect, which builds a new set of ready keys. That set
 * replaces selectedKeys rather than being merged into it, so callers see only the keys found ready
 * by the latest call. Closing the selector deregisters and drops every registered key.
 */
package tmax.webt.net;

import java.io.IOException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.channels.spi.AbstractSelectionKey;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PipeSelector extends AbstractSelector {

	boolean 			open = false;
	Set<SelectionKey> 	keys = new HashSet<SelectionKey>();
		
	Set<SelectionKey>	selectedKeys = new HashSet<SelectionKey>();

	public PipeSelector(SelectorProvider provider) throws IOException {
		super(provider);
	}

	public Set<SelectionKey> selectedKeys() {
		return selectedKeys;
	}

	public Set<SelectionKey> keys() {
		return keys;
	}
	
	public int selectNow() throws IOException {
		return select(0L);
	}
	
	/**
	 * The timeout in milliseconds goes to pipeSelect unchanged, so 0 becomes a wait of zero
	 * seconds and zero microseconds there.
	 */
	public int select(long timeout) throws IOException {
		selectedKeys = PipeSocketImpl.pipeSelect(keys, timeout);
		return selectedKeys.size();
	}


	public int select() throws IOException {
		// pipeSelect cannot be woken, so waiting without limit goes in slices until a key is
		// ready or the thread is interrupted (the reader's stop()).
		int n;
		while ((n = select(200L)) == 0 && !Thread.currentThread().isInterrupted());
		return n;
	}

	public Selector wakeup() {
		return null;
	}

	protected void implCloseSelector() throws IOException {
		for (Iterator<SelectionKey> j = keys.iterator(); j.hasNext();) {
			AbstractSelectionKey key = (AbstractSelectionKey) j.next();
			deregister(key);
			j.remove();
		}		
	}

	/**
	 * Only WebtPipeSocketChannel is accepted because pipeSelect casts each key's channel to that
	 * type to read its descriptor number; interest ops are set after the key is already in keys.
	 */
	protected SelectionKey register(AbstractSelectableChannel ch, int ops, Object att) {
		if(!(ch instanceof WebtPipeSocketChannel)) {
			throw new IllegalSelectorException();
		}
		
		PipeSelectionKey k = new PipeSelectionKey((SocketChannel)ch, this);
		k.attach(att);
		keys.add(k);
		k.interestOps(ops);
		return k;
	}
	
}
