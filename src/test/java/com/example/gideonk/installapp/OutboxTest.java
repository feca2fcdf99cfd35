/*
 * Tests of the message outbox behind MsgService, the first against a real MQTT broker on localhost
 * port 1883. msg builds a Msg from a topic, QoS and UTF-8 text, and subscriber records each
 * payload received under its topic in received. listen copies the rx, tx and q extras of every
 * MsgService broadcast into counters, each -1 when absent. The second test drives MsgDbAdapter
 * alone: rows waiting for an acknowledgement are skipped until connectionLost releases them.
 */
package com.example.gideonk.installapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class OutboxTest {

    private final Map<String, String> received = new ConcurrentHashMap<>();
    /**
     * Indexes 0, 1 and 2 hold the latest rx, tx and q values from the broadcasts.
     */
    private final int[] counters = new int[3];

    static Msg msg(String topic, int qos, String payload) {
        Msg msg = new Msg();
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        // Assumes the payload fits in msg.data; the short texts used here do.
        System.arraycopy(bytes, 0, msg.data, 0, bytes.length);
        msg.dataLength = (short) bytes.length;
        msg.topic = topic;
        msg.qos = qos;
        return msg;
    }

    private MqttClient subscriber(String topicFilter) throws Exception {
        MqttClient client = new MqttClient("tcp://localhost:1883", MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        // QoS 1 subscription with a listener that keeps only the last payload per topic.
        client.subscribe(topicFilter, 1, (topic, message) ->
                received.put(topic, new String(message.getPayload(), StandardCharsets.UTF_8)));
        return client;
    }

    private void listen(Phone phone) {
        phone.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                counters[0] = intent.getIntExtra("rx", -1);
                counters[1] = intent.getIntExtra("tx", -1);
                counters[2] = intent.getIntExtra("q", -1);
            }
        }, new IntentFilter(MsgService.BROADCAST_ACTION));
    }

    @Test
    public void queuedMessagesReachTheBrokerAndLeaveTheOutbox() throws Exception {
        MqttClient subscriber = subscriber("outbox/job/#");
        Phone phone = Phone.start();
        try {
            listen(phone);
            // Messages are queued only after the app's MQTT connection is up.
            phone.until(MqttMessageService::isConnected, 10000);

            assertTrue(MsgService.txMsg(msg("outbox/job/a", 0, "first")));
            assertTrue(MsgService.txMsg(msg("outbox/job/b", 1, "second")));
            // Waits for both the subscriber's copies and the sender's count, so the checks below
            // see the final counters.
            phone.until(() -> received.size() == 2 && counters[1] == 2, 10000);

            assertEquals("first", received.get("outbox/job/a"));
            assertEquals("second", received.get("outbox/job/b"));
            assertEquals(2, counters[0]);
            // With nothing left queued, q is 0 and the outbox returns no row.
            assertEquals(0, counters[2]);
            assertNull(MsgDbAdapter.getInstance().get());
        } finally {
            phone.stop();
            subscriber.disconnect();
        }
    }

    @Test
    public void rowsWaitingForAnAckAreHeldBackUntilTheConnectionIsLost() {
        // The outbox alone: the activity gives it its context; no sender runs.
        Robolectric.buildActivity(StatusActivity.class).create();
        MsgDbAdapter outbox = MsgDbAdapter.getInstance();
        // Rows left by earlier tests would change which row get returns, so the outbox is emptied
        // first.
        for (Msg left; (left = outbox.get()) != null; ) {
            outbox.delete(left.dbId);
        }
        long first = outbox.add(msg("t", 0, "1"));
        long second = outbox.add(msg("t", 0, "2"));

        assertEquals(first, outbox.get().dbId);
        // A row marked as waiting for an ack is skipped by get and left out of count: after
        // marking the first, get gives the second and count is 1.
        outbox.setWaitForAck(first);
        assertEquals(second, outbox.get().dbId);
        assertEquals(1, outbox.count());

        outbox.setWaitForAck(second);
        assertNull(outbox.get());

        // connectionLost returns 2 here, matching the two marked rows. After it both rows count
        // again and get returns the first, older one.
        assertEquals(2, MsgService.connectionLost());
        assertEquals(first, outbox.get().dbId);
        assertEquals(2, outbox.count());
    }
}
