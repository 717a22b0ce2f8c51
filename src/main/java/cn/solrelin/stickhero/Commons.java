/*
 * Static helpers over a Context and the file system: a check for whether a package is installed,
 * an activity start that logs instead of throwing when no activity matches, and a file lookup that
 * yields null for a missing path.
 */
package cn.solrelin.stickhero;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;

public class Commons
{
    // 是否安装了指定的应用
    public static boolean isHasPackage(Context context, String pkgName)
    {
        try
        {
            // Throws NameNotFoundException when the package is absent, so getting past this call
            // means it is installed.
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
    
    public static void startActivity(Context context, Intent intent)
    {
        try
        {
            context.startActivity(intent);
        }
        catch(ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }
    
    // 文件存在时返回它，否则返回 null
    public static File checkFile(String path)
    {
        File f = new File(path);
        return f.exists() ? f : null;
    }
}
