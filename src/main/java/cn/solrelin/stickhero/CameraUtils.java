/*
 * Supplies one fixed snapshot path, whatever type is passed.
 */
package cn.solrelin.stickhero;

public class CameraUtils
{
    // 分享截图的路径：总是 /sdcard/tmpshare.png
    public static String getShareSnapPath(int type)
    {
        return "/sdcard/tmpshare.png";
    }
}
