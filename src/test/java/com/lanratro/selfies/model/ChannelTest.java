/*
 * Checks that the test context is the Selfies application, that it gives at least two default
 * channel names, and that two of them saved through the Datastore singleton with updatedAt 1000
 * and 1001 come back from Channel.findRecent in reverse order of saving. The cursor is read model
 * by model and closed at the end.
 */
package com.lanratro.selfies.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanratro.selfies.AppTestCase;
import com.lanratro.selfies.Selfies;

import org.junit.Test;

/**
 * The default channels come from the packaged resources and are stored through the Selfies
 * application's Datastore, newest first.
 */
public class ChannelTest extends AppTestCase {

    @Test
    public void defaultChannelsAreStoredAndFoundNewestFirst() {
        Context context = mContext;
        assertTrue(context instanceof Selfies);
        String[] names = Channel.getDefaultChannels(context);
        assertTrue(names.length >= 2);

        Datastore ds = Datastore.getInstance();
        for (int i = 0; i < 2; i++) {
            Channel channel = ds.findOrCreate(Channel.class, "channelName", names[i]);
            channel.setName(names[i]);
            // names[1] gets 1001, the later time, so it must come first.
            channel.setUpdatedAt(1000L + i);
            channel.save();
        }

        ModelCursor<Channel> recent = Channel.findRecent(ds, 5);
        assertEquals(2, recent.getCount());
        recent.moveToFirst();
        assertEquals(names[1], recent.getModel().getName());
        recent.moveToNext();
        assertEquals(names[0], recent.getModel().getName());
        recent.close();
    }
}
