// Stand-in for the host platform's MessageChannelUtils: channel checks.
package kd.bos.message.channel;

import kd.bos.message.SendMessageContext;

public class MessageChannelUtils {
    public static boolean isEmailChannel(String channel, SendMessageContext context) {
        return "email".equalsIgnoreCase(channel);
    }
}
