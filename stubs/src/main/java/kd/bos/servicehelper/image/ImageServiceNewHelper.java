// Stand-in for the host platform: the image service's batch lookup; its answer comes from the scenario's "services" (key image.ImageService.getImageInfoInsideBatch).
package kd.bos.servicehelper.image;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.image.pojo.ImageInfo;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ImageServiceNewHelper {
    public static Map<String, ImageInfo> getImageInfoInsideBatch(List<String> billIds, String type) {
        Object reply = DispatchServiceHelper.invoke("image.ImageService.getImageInfoInsideBatch", "getImageInfoInsideBatch",
                new Object[] {billIds, type});
        return reply == null ? null : JSON.parseObject(JSON.toJSONString(reply), new TypeReference<LinkedHashMap<String, ImageInfo>>() { });
    }
}
