/*
 * Builds image paths, chiefly the current user's avatar. The avatar falls back to a bundled
 * default picture and can be expanded to a full URL through the platform's URL service.
 */
package kd.bos.portal.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * 图片地址
 */
public class ImageUtil {

    private static final String DEFAULT_AVATAR = "/images/pc/emotion/default_person_82_82.png";

    private ImageUtil() {
    }

    /**
     * 当前用户头像地址，无头像时为默认头像
     *
     * @param fullUrl 是否返回完整地址
     */
    public static String getCurrentUserAvatarPath(boolean fullUrl) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        String path = user == null ? null : user.getString("picturefield");
        // This covers both a missing user record and a user without a picture, so a path is always
        // available to return.
        if (StringUtils.isEmpty(path)) {
            path = DEFAULT_AVATAR;
        }
        return fullUrl ? getFullImageUrl(path) : path;
    }

    /**
     * 图片的完整地址
     */
    public static String getFullImageUrl(String path) {
        return UrlService.getImageFullUrl(path);
    }
}
