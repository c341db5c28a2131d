/*
 * Collects Items in insertion order and serializes them back to back, each as an id byte, a
 * two-byte length and its data.
 */
package com.alvavia.xpush.apns.type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class FrameData implements Iterable<Item> {
    private List<Item> items = new ArrayList<Item>();

    public boolean addItem(Item item) {
	if (items == null) {
	    items = new ArrayList<Item>();
	}
	return items.add(item);
    }

    public byte[] toByteArray() {
	ByteArrayOutputStream output = new ByteArrayOutputStream();

	boolean hasMessageId = false;
	// A frame must carry a notification id; when none was added, a random value from 0 to
	// Integer.MAX_VALUE - 1 is appended to items, so it stays there for later calls and is
	// serialized last.
	for (Item item : items) {
	    if (item.getId() == Item.ID_NOTIFICATION_ID) {
		hasMessageId = true;
	    }
	}

	if (!hasMessageId) {
	    Random rand = new Random();
	    Item item = Item.notificationId(rand.nextInt(Integer.MAX_VALUE));
	    items.add(item);

	}

	for (Item item : items) {
	    output.write(item.getId());
	    try {
		output.write(item.getLength());
		output.write(item.getData());
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}

	return output.toByteArray();
    }

    @Override
    public Iterator<Item> iterator() {
	return items.iterator();
    }
}
