/*
 * Keeps downloaded avatars, cropped and scaled to 24x24, in a shared static table keyed by URL,
 * and fetches missing ones one at a time on a single background thread. getAvatar either returns a
 * cached image at once or marks the URL as loading, queues it and starts the worker if none is
 * running. The worker drains the queue, caches each result and then runs that request's callback,
 * which is expected to call getAvatar again to pick up the image.
 */
package top.syvelia.chat.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import top.syvelia.chat.net.HttpUtil;

/**
 * 头像缓存管理器
 * 缓存已下载的头像图片，避免重复下载
 * 使用队列串行下载
 */
public class AvatarCache {
    private static Hashtable cache = new Hashtable();  // url -> Image
    /**
     * A URL stays here from queueing until its download succeeds, so repeat requests in the
     * meantime return null without queueing again, and their callbacks are never run. A failed
     * URL stays until clearCache, so the repaint its callback asks for does not fetch it again.
     */
    private static Hashtable loading = new Hashtable(); // url -> Boolean (正在加载)
    /**
     * Read and written only inside synchronized(queue), so a new worker starts only after the
     * previous one has found the queue empty and exited.
     */
    private static boolean workerRunning = false;
    private static Vector queue = new Vector(); // [url, callback] pairs

    /**
     * 获取头像（使用队列串行下载）
     * @param avatarUrl 头像URL
     * @param callback 加载完成后的回调（可为null）
     * @return 已缓存的Image，未缓存返回null
     */
    public static Image getAvatar(String avatarUrl, Runnable callback) {
        if (avatarUrl == null || avatarUrl.length() == 0) {
            return null;
        }

        // 检查缓存
        Image cached = (Image) cache.get(avatarUrl);
        if (cached != null) {
            return cached;
        }

        // 检查是否正在加载
        if (loading.containsKey(avatarUrl)) {
            return null; // 正在加载中，等回调
        }

        // 加入队列
        loading.put(avatarUrl, Boolean.TRUE);
        synchronized (queue) {
            queue.addElement(new Object[] {avatarUrl, callback});
            if (!workerRunning) {
                workerRunning = true;
                new Thread(new Runnable() {
                    public void run() {
                        while (true) {
                            Object[] task;
                            synchronized (queue) {
                                if (queue.isEmpty()) {
                                    // Clearing the flag under the same lock as the emptiness check
                                    // means a task added right afterwards always starts a fresh
                                    // worker.
                                    workerRunning = false;
                                    return;
                                }
                                task = (Object[]) queue.firstElement();
                                queue.removeElementAt(0);
                            }
                            if (task == null) continue;

                            String url = (String) task[0];
                            Runnable cb = (Runnable) task[1];

                            try {
                                byte[] data = HttpUtil.downloadBytes(url);
                                if (data != null && data.length > 0) {
                                    Image raw = Image.createImage(data, 0, data.length);
                                    Image scaled = scaleAvatar(raw, 24, 24);

                                    // At 15 entries the whole table is dropped rather than one
                                    // entry evicted, which bounds memory at the cost of
                                    // downloading again.
                                    if (cache.size() >= 15) {
                                        cache.clear();
                                    }
                                    cache.put(url, scaled);
                                    loading.remove(url);
                                }
                            } catch (OutOfMemoryError e) {
                                cache.clear();
                                System.gc();
                            } catch (Exception e) {
                            }

                            if (cb != null) {
                                cb.run();
                            }
                        }
                    }
                }).start();
            }
        }
        return null;
    }

    /**
     * 将头像中心裁剪并缩放为目标尺寸
     * 先裁中心正方形，再等比缩放
     */
    private static Image scaleAvatar(Image source, int targetW, int targetH) {
        int sw = source.getWidth();
        int sh = source.getHeight();
        // For a 100x60 source, cropSize is 60, cropX is 20 and cropY is 0, and target row 12
        // samples source row 12*60/24 = 30.
        if (sw == targetW && sh == targetH) return source;

        // 中心裁剪为正方形
        int cropSize = Math.min(sw, sh);
        int cropX = (sw - cropSize) / 2;
        int cropY = (sh - cropSize) / 2;

        // The whole source is read into memory, so the cost grows with the original size rather
        // than the 24x24 result.
        int[] srcData = new int[sw * sh];
        source.getRGB(srcData, 0, sw, 0, 0, sw, sh);

        int[] dstData = new int[targetW * targetH];
        for (int y = 0; y < targetH; y++) {
            int srcY = cropY + y * cropSize / targetH;
            for (int x = 0; x < targetW; x++) {
                int srcX = cropX + x * cropSize / targetW;
                dstData[y * targetW + x] = srcData[srcY * sw + srcX];
            }
        }
        return Image.createRGBImage(dstData, targetW, targetH, true);
    }

    /**
     * 清空缓存
     */
    public static void clearCache() {
        // A download already in progress still finishes and may put its image into the cache
        // afterwards.
        cache.clear();
        loading.clear();
        synchronized (queue) {
            queue.removeAllElements();
        }
        System.gc();
    }
}
