package com.lorrazo.xlib.util;

/**
 * 监听器接口
 */
public interface XListener {
    /**
     * 判断对象是否有效
     * @return true:有效
     */
    public boolean isListenerValid();
}
