/*
 * A Robolectric shadow that gathers the intents of every TaskStackBuilder.startActivities call
 * into one static list, which tests then read back oldest first through next().
 */
package com.linecorp.pion.promotion.channel;

import android.app.TaskStackBuilder;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric does not record activities started through TaskStackBuilder, as deeplinks are:
 * this keeps them.
 */
@Implements(TaskStackBuilder.class)
public class ShadowTaskStackBuilder {
    /**
     * This list is static, so it is shared by all builders, and nothing here clears it; entries
     * stay until next() removes them.
     */
    static final List<Intent> started = new ArrayList<>();

    @RealObject
    private TaskStackBuilder real;

    @Implementation
    public void startActivities() {
        started.addAll(Arrays.asList(real.getIntents()));
    }

    static String next() {
        // Removes the oldest recorded intent and returns its data string; if nothing is recorded,
        // it throws IndexOutOfBoundsException.
        return started.remove(0).getDataString();
    }
}
