/*
 * Computes grid metrics in pixels from an XAttributeSet and the screen width, keeping them in
 * public fields that each call reads and overwrites. applyGridSize derives cell size from column
 * count and spacing. applyItemLayout then turns margins into padding on a container view and
 * refits cell size and spacing to the width left inside it, centring spare pixels. A cellWidth
 * left by an earlier call selects applyItemLayout's fitting branch.
 */
package com.lorrazo.xps.base;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xps.support.UiHelper;

/**
 * 根据{@link XAttributeSet}中的属性计算网格的列数、单元格尺寸、间距和剩余空间
 * 
 *
 */
public final class GridLayoutHelper {

    /**
     * Gap between cells in pixels; starts at 12dip and may be scaled, reset, or made negative by
     * applyItemLayout.
     */
    public int spacing = 0;

    public int iconRow = 0;
    public int columnCount = 0; // 每行的项目数
    public int cellWidth = 0; // 单元格的宽度
    public int cellHeight = 0; // 单元格的高度
    public int leftover = 0; // 剩余的可用宽度
    public int gridMargin = 0;
    
    /**
     * 构造函数 默认间距为12dip
     */
    public GridLayoutHelper() {
    	spacing = UiHelper.obtain().dipToPx(12);
    }
    
    /**
     * 根据屏幕宽度计算网格单元格大小
     * @param attributes
     * @return boolean
     */
    public final boolean applyGridSize(XAttributeSet attributes) {
        // columnCount keeps its current value when itemCountPerRow is absent; it must be nonzero,
        // since the integer division below throws ArithmeticException on zero.
        columnCount = attributes.getInt("itemCountPerRow", columnCount);
        
        int adapt = attributes.getInt("stretchMode", 1);
        // Stretch modes 1 and 2 scale the spacing; compound assignment truncates the product back
        // to int.
        if (1 == adapt || 2 == adapt) {
        	spacing *= UiHelper.obtain().getWidthScale();
        }
        int screenWidth = XDevice.getInstance().getScreenWidth();
    	// Gaps are counted at both outer edges: a 1080-pixel screen, 4 columns and spacing 36 give
    	// (1080 - 5*36) / 4 = 225.
    	cellWidth = (screenWidth - (columnCount + 1) * spacing) / columnCount;
        cellHeight = cellWidth;

        // 如果附加的宽度和高度不同，调整单元格高度
    	int deltaAdd = (int)(attributes.getInt("width_add")
    			- attributes.getInt("height_add"));
    	// Example: width_add 10 and height_add 4 make the cell 6 pixels shorter than it is wide.
    	if (deltaAdd != 0) {
    		cellHeight -= deltaAdd;
    	}
            
        leftover = screenWidth - (cellWidth * columnCount) -
                (spacing * (columnCount + 1));
        return true;
    }
    
    /**
     * 根据spec中的属性设置item的边距,并计算每列的尺寸和间距
     * @param spec
     * @param item
     * @return boolean
     */
    public final boolean applyItemLayout(XAttributeSet spec, View item) {
        int adapt = spec.getInt("stretchMode", 0);
    	
    	// Positive add values grow the cell left by earlier calls; deltaAdd ends holding
    	// width_add, which the overlap fitting below reuses.
    	int deltaAdd = spec.getInt("height_add");;
        if (deltaAdd > 0) {
        	cellHeight += deltaAdd;
        }
        
        deltaAdd = spec.getInt("width_add");
    	if (deltaAdd > 0) {
    		cellWidth += deltaAdd;
    	}
    	
        String iconLayout = spec.getString("iconLayout");

        // An iconLayout such as "2_4" gives 2 rows and 4 columns; no underscore, or one at index
        // 0, falls back to colCount, and non-digit parts throw NumberFormatException.
        if (iconLayout != null && iconLayout.indexOf('_') > 0) {
            int splitter = iconLayout.indexOf('_');
            iconRow = Integer.parseInt(iconLayout.substring(0, splitter));
            columnCount = Integer.parseInt(iconLayout.substring(splitter + 1));
            
            // for 'full screen' level 
            if (4 == adapt) {
            	iconRow *= UiHelper.obtain().getWidthScale();
            	columnCount *= UiHelper.obtain().getHeightScale();
            }
        } else {
            columnCount = spec.getInt("colCount", columnCount);
            // for 'full screen' level 
            if (4 == adapt) {
            	columnCount *= UiHelper.obtain().getHeightScale();
            }
        }

        //计算左上右下的边距大小
        Context context = item.getContext();
        final Rect padding = new Rect();
        padding.top = spec.getDipToPx(context, "topMargin", item.getPaddingTop());
        padding.bottom = spec.getDipToPx(context, "bottomMargin", item.getPaddingBottom());
        if (spec.getBoolean("hideChannelTitle", false) == false) {
        	//if there is channel name in the item...
        	padding.bottom -= UiHelper.obtain().dipToPx(18);
        }
        
        //如果具有属性gridLeftRightMargin，用它作为左右边距
        if (spec.hasAttribute("gridLeftRightMargin")) {
        	// Side margins come from gridLeftRightMargin if present, else a positive
        	// itemRectMargin for both sides, else leftMargin and rightMargin; each defaults to the
        	// item's current padding.
        	padding.left = spec.getDipToPx(context, "gridLeftRightMargin", item.getPaddingLeft());
        	padding.right = spec.getDipToPx(context, "gridLeftRightMargin", item.getPaddingRight());
        } else if (spec.getInt("iconLayout_values/itemRectMargin", 0) > 0) {
        	padding.left = spec.getDipToPx(context, "iconLayout_values/itemRectMargin", item.getPaddingLeft());
        	padding.right = padding.left;
        } else {
        	padding.left = spec.getDipToPx(context, "leftMargin", item.getPaddingLeft());
            padding.right = spec.getDipToPx(context, "rightMargin", item.getPaddingRight());
        }
        if (1 == adapt || 2 == adapt) {
        	padding.left *= UiHelper.obtain().getWidthScale();
        	padding.right *= UiHelper.obtain().getWidthScale();
        	padding.top *= UiHelper.obtain().getHeightScale();
        	padding.bottom *= UiHelper.obtain().getHeightScale();
        }
        
        item.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        int screenWidth = XDevice.getInstance().getScreenWidth();
        int availableWidth = screenWidth - padding.left - padding.right;

        if (cellWidth > 0) {
            if (1 == adapt) {
            	cellWidth *= UiHelper.obtain().getWidthScale();
	            if (cellHeight != 0) {
	            	// 如果定义了cellHeight，按同样的比例缩放
	            	cellHeight *= UiHelper.obtain().getWidthScale();
	            }
            }
        	
            //按列数平分可用宽度，超出时缩小单元格并相应调整高度
            int fairWidth = availableWidth / columnCount;
            // Spacing is rebuilt from zero; fairWidth is each column's equal share of the width
            // inside the padding.
            spacing = 0;
            if (cellHeight == 0) {
            	cellHeight = cellWidth; // Force square
            }
    		// Example with fairWidth 250, 4 columns and cellWidth 280: without width_add the cell
    		// shrinks to 250 and its height by 250/280; with width_add 20, spacing starts at -20,
    		// the excess 280-20-250 = 10 gives width 270, and spacing becomes -20*4/3 = -26, so
    		// cells overlap.
    		if (cellWidth > fairWidth) {
    			// deltaLimit为调整后的单元格宽度
    			int deltaLimit = fairWidth;
    			
    			if (columnCount > 1 && deltaAdd > 0) {
    				// try to keep the spacing unchanged...
    				spacing = -deltaAdd;
	    			deltaLimit = cellWidth - deltaAdd - fairWidth;
	    			if (deltaLimit > 0) {
	    				deltaLimit = cellWidth - deltaLimit; // reuse to get the fair width
	    				
	    			} else {
	    				// When the excess is not positive, say cellWidth 265, the width stays and
	    				// spacing becomes (-20 + 5) * 4/3 = -20.
	    				spacing -= deltaLimit;
	    				deltaLimit = cellWidth;
	    			}
	    			if (spacing != 0) {
	    				spacing = spacing * columnCount / (columnCount - 1);
	    			}
    			}
    			cellHeight = (cellHeight * deltaLimit / cellWidth);
    			cellWidth = deltaLimit;
    			
    		} else if (cellWidth < fairWidth && columnCount > 1) {
            	//把空余的宽度分配为间距
    			spacing = ((fairWidth - cellWidth) * columnCount)
    					/ (columnCount - 1);
    		}
        } else {
        	// 没有指定cellWidth时，按间距计算单元格宽度
        	if (spacing > 0) {
        		// With no preset cellWidth, gaps are counted only between cells: 1000 pixels, 4
        		// columns and spacing 12 give (1000 - 36) / 4 = 241.
        		if (2 == adapt || 3 == adapt || 1 == adapt) {
        			spacing *= UiHelper.obtain().getWidthScale();
        		}
        		cellWidth = (availableWidth - ((columnCount - 1) * spacing))
        				/ columnCount;
                if (cellHeight == 0) {
                	cellHeight = cellWidth; // Force square
                }
        	}
        }

        // 最后检查容器的剩余空间
    	if (spacing >= 0) {
            // Negative spacing skips this and leftover keeps its earlier value; fairWidth 250 with
            // cellWidth 200 gives spacing 66 and leftover 1000 - 800 - 198 = 2.
            leftover = availableWidth - (cellWidth * columnCount) -
                    (spacing * (columnCount - 1));
    	}
    	
        // Half the spare width goes to the left padding; integer halving turns 3 into 1.
        if (leftover > 1) {
        	// 移动空闲的一半到左边
            item.setPadding(padding.left + leftover / 2, padding.top,
            		padding.right, padding.bottom);
        }
        
        return true;
    }
}
