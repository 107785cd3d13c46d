// Stand-in for the host platform: the message queue; published messages are journaled (no broker here).
package kd.bos.mq;

import com.alibaba.fastjson.JSON;

import kd.bos.standin.Journal;

public class MQFactory {
    private static final MQFactory FACTORY = new MQFactory();

    public static MQFactory get() {
        return FACTORY;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                Journal.add("mq", region + "/" + queue + " " + JSON.toJSONString(message));
            }

            @Override
            public void close() {
            }
        };
    }
}
