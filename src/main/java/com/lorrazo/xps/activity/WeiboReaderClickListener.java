/*
 * Handles clicks on the reader's tab buttons. Clicking a view whose id differs from the reader's
 * selectedTab makes it the selected tab and reloads the reader's current data.
 */
package com.lorrazo.xps.activity;

import android.view.View;

import com.lorrazo.xps.R;

final class WeiboReaderClickListener
  implements View.OnClickListener
{
  final WeiboReader reader;

  WeiboReaderClickListener(WeiboReader paramWeiboReader)
  {
    this.reader = paramWeiboReader;
  }

  public final void onClick(View paramView)
  {
    // Only forward and comment move the tab indicator; other ids skip that but still reach the
    // reload check below.
    if (R.id.forward == paramView.getId())
    {
      this.reader.resizeTabIndicator(paramView.getId());
    }
    else if (R.id.comment == paramView.getId())
    {
      this.reader.resizeTabIndicator(paramView.getId());
    }
    // 切换到新的标签时重新加载数据
    if (this.reader.selectedTab != paramView.getId())
    {
      this.reader.selectedTab = paramView.getId();
      this.reader.setUpdateIndicator(true);
      this.reader.currentData.setDataFlag(2, false);
      this.reader.currentData.open(0, this.reader);
    }
  }
}
