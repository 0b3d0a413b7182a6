// Stand-in for the Alibaba NUI speech SDK (not served by any registry): a speech engine is a
// renderer and is not rebuilt here. Only the members AliTts uses.
package com.alibaba.idst.nui;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** 工作目录与 assets 拷贝。 */
public class CommonUtils {

    private static String targetDataDir = "";

    /** 设置 workspace 目录名（位于 files 目录下）。 */
    public static void setTargetDataDir(String dir) {
        targetDataDir = dir == null ? "" : dir;
    }

    /** workspace 绝对路径：files/&lt;targetDataDir&gt;。 */
    public static String getModelPath(Context ctx) {
        return new File(ctx.getFilesDir(), targetDataDir).getAbsolutePath();
    }

    /** 把 assets/tts 整个目录复制到 workspace/tts；任一文件失败返回 false。 */
    public static boolean copyTtsAssetsData(Context ctx) {
        return copy(ctx, "tts", new File(getModelPath(ctx), "tts"));
    }

    private static boolean copy(Context ctx, String asset, File to) {
        try {
            String[] children = ctx.getAssets().list(asset);
            if (children != null && children.length > 0) {
                boolean ok = true;
                for (String c : children) ok &= copy(ctx, asset + "/" + c, new File(to, c));
                return ok;
            }
            File parent = to.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
            try (InputStream in = ctx.getAssets().open(asset);
                 OutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
