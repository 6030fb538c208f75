package com.lorrazo.share;

import android.content.Context;

/**
 * 分享的目标接口
 */
public interface ShareTarget {
	/**
     * 设置消息正文
     * 
     * @param msg
     */
    void setMessage(String msg);

    /**
     * 执行分享
     * 
     * @param content 分享的文本内容
     * @param fileUri  分享的图片URI
     */
    void share(Context context, String content, String fileUri);

    /**
     * 检查分享是否可以开始了，即是否已经准备好
     */
    boolean isReady();

    /**
     * 重置状态
     */
    void reset();
}
