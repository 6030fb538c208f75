package com.lorrazo.xlib.data;

import java.util.HashMap;

/**
 * 数据项接口.
 */

public interface IXData {
	/** 数据id为0时的临时id */
    static final int TMP_DATA_ID = -9999;
	
	/** 加载图片后缀 */
	public static final String SUFFIX_IMAGE_LOADING = ":...";
	
	/** 数据是否已阅读 */
	public static final int DATA_FLAG_READED	= 0x0001;
	/** 数据是否已缓存 */
	public static final int DATA_FLAG_CACHED	= 0x0002;
	/** 是否是用于显示的裁切版图片 */
	public static final int DATA_FLAG_CUT_IMAGE	= 0x0004;

    /** 更新标记,没做修改 */
    public static final int UPDATE_FLAG_NO 		= 0x0000;
    /** 更新标记,新增 */
    public static final int UPDATE_FLAG_NEW 	= 0x0001;
    /** 更新标记,删除 */
    public static final int UPDATE_FLAG_DELETE 	= 0x0002;
    /** 更新标记,修改 */
    public static final int UPDATE_FLAG_MODIFY 	= 0x0003;
    /** 更新标记,排序 */
    public static final int UPDATE_FLAG_SEQ		= 0x0004;
    /** 更新标记,全部 */
    public static final int UPDATE_FLAG_ALL 	= 0x0010;
	/** 更新标记,结束 */
	public static final int UPDATE_FLAG_FINISH  = 0x0020;
	/** 更新标记,重刷 */
	public static final int UPDATE_FLAG_REFRESH = 0x0040;
    
    /**
     * 数据标记.
     * @param dataFlag DATA_FLAG_*
     * @return 是/否
     */
    public boolean getDataFlag(int dataFlag);

    /**
     * 数据标记.
     * @param dataFlag DATA_FLAG_*
     * @param value 是/否
     */
    public void setDataFlag(int dataFlag, boolean value);
    
    /**
     * 数据库对应的数据表名称.
     * @return name
     */
    public String getTableName();
    
    /**
     * 数据类型,用于缓存路径.
     * @return type
     */
    public String getDataType();
    
    /**
     * 数据ID.
     * @return id
     */
    public int getDataId();

    /**
     * 父数据ID.
     * @return id
     */
    public int getParentId();

    /**
     * 数据所属数据的GUID.
     * @return id
     */
    public String getParentGuid();

    /**
     * 设置数据ID.
     * @param id id
     */
    public void setDataId(int id);

    /**
     * 设置父数据ID.
     * @param id id
     */
    public void setParentId(int id);

    /**
     * 数据更新标志.
     * @return flag
     */
    public int getUpdateFlag();

    /**
     * 设置更新标志.
     * @param flag flag
     */
    public void setUpdateFlag(int flag);

    /**
     * 全局信息中属性变化第X个通知,用于数据更新.
     * @return page
     */
    public int getUpdatePage();

    /**
     * 设置接收X个全局信息通知.
     * @param page page
     */
    public void setUpdatePage(int page);
    
    /**
     * 全局信息中属性变化通知PageId,用于数据更新.
     * @return pageid
     */
    public String getUpdatePageId();

    /**
     * 设置全局信息中属性变化通知PageId.
     * @param pageId pageid
     */
    public void setUpdatePageId(String pageId);

    /**
     * UpdateParams.
     * @return UpdateParams
     */
    public String getUpdateParams();

    /**
     * 设置UpdateParams.
     * @param updateParams updateParams
     */
    public void setUpdateParams(String updateParams);

    /**
     * 设置数据属性.
     * @param params 参数,key已转小写
     */
    public void setAttributes(HashMap<String, String> params);

    /**
     * 将数据内容转换为属性列表.
     * @param data 属性列表,key已转小写
     */
    public void getAttributes(HashMap<String, String> data);

    /**
     * 判断和目标数据对比是否相同.
     * 先根据guid比较,guid相同表示相同.
     * guid为null可用扩展的比较方式.
     *
     * @param data 比较数据
     * @return 是/否
     */
    public boolean isEqualData(IXData data);

    /**
     * 使用新下载的数据更新.
     *
     * @param data 更新数据
     * @return 更新标志值 如果大于0,表示数据发生了改变
     */
    public int updateData(IXData data);

    /** 是否能刷新(有ID从服务器更新列) */
    public boolean canRefresh();
    
    /**
     * 搜索关键字.
     * @param text 标题
     * @param content 全文
     * @return 是/否
     */
    public boolean searchText(String text, String content);

    public String getGuid();

    /**
     * 排序序号.
     * @return seq
     */
    public int getSeq();
}
