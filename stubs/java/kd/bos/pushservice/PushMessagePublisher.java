// Stand-in for the host platform's push (websocket) service: a plain stand-in that prints what it would send.
package kd.bos.pushservice;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.standin.Out;

public class PushMessagePublisher {
    private PushMessagePublisher() {
    }

    public static void sendPushMessage(PushMessage message) {
        Out.print("push to " + message.getRange() + " " + message.getTarget() + ": " + message.getMessage());
    }
}
