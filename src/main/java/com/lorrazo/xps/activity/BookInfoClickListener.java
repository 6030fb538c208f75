/*
 * Forwards a view click to BookInfoActivity's static downloadBook, passing the activity captured
 * when this listener was built.
 */
package com.lorrazo.xps.activity;

import android.view.View;

final class BookInfoClickListener
  implements View.OnClickListener
{
  final BookInfoActivity bookInfoActivity;

  BookInfoClickListener(BookInfoActivity paramBookInfoActivity)
  {
    this.bookInfoActivity = paramBookInfoActivity;
  }

  public final void onClick(View paramView)
  {
    BookInfoActivity.downloadBook(this.bookInfoActivity);
  }
}
