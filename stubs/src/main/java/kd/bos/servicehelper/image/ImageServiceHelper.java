// Stand-in for the host platform: the image service; its answers come from the scenario's "services" (key image.ImageService.<method>).
package kd.bos.servicehelper.image;

import kd.bos.servicehelper.DispatchServiceHelper;

public class ImageServiceHelper {
    public static String viewPhoto(String imageNo, String userId, String userName) {
        return (String) DispatchServiceHelper.invoke("image.ImageService.viewPhoto", "viewPhoto", new Object[] {imageNo, userId, userName});
    }
}
