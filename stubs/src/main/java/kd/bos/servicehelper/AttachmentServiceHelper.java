// Stand-in for the host platform: a bill's attachments; removing and saving temp attachments is journaled.
package kd.bos.servicehelper;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.standin.Journal;

public class AttachmentServiceHelper {
    public static void remove(String entityId, Object pkId) {
        Journal.add("attachment", "remove all of " + entityId + " " + pkId);
    }

    public static void saveTempAttachments(String entityId, Object pkId, String appId, Map<String, Object> attachments) {
        Journal.add("attachment", "save temp " + entityId + " " + pkId + " app " + appId + " " + JSON.toJSONString(attachments));
    }
}
