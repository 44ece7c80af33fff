package kr.co.zenrarex.flyingfile.rudp.collection;

/**
 * First-in first-out queue of objects on a ring array. The ring starts at the given capacity and
 * doubles when full, so no message is dropped. remove() answers null when the queue is empty.
 */
public class RUDPCircularQueue {

	private Object[] items;
	private int head = 0;
	private int count = 0;

	public RUDPCircularQueue(int capacity) {
		items = new Object[capacity > 0 ? capacity : 1];
	}

	public synchronized void add(Object data) {
		if (count == items.length) {
			Object[] grown = new Object[items.length * 2];
			for (int i = 0; i < count; i++) {
				grown[i] = items[(head + i) % items.length];
			}
			items = grown;
			head = 0;
		}
		items[(head + count) % items.length] = data;
		count++;
	}

	public synchronized Object remove() {
		if (count == 0) {
			return null;
		}
		Object data = items[head];
		items[head] = null;
		head = (head + 1) % items.length;
		count--;
		return data;
	}

	public synchronized void clear() {
		for (int i = 0; i < items.length; i++) {
			items[i] = null;
		}
		head = 0;
		count = 0;
	}

	public synchronized int size() {
		return count;
	}

	public synchronized boolean isEmpty() {
		return count == 0;
	}
}
