package com.lorrazo.xps.base;

/**
 * The interface provide methods which XPS entity activities should obey
 * 支持XPS实体活动界面的接口
 */
public interface BaseActivityWrapper {
	ActivityDelegate getImpl();
    boolean onPrepareNavBar();
}
